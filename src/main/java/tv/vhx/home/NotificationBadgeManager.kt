package tv.vhx.home

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/** Which tabs of the home tab bar show a badge: LISTS when the user has purchases not seen yet. */
object NotificationBadgeManager {

    /**
     * Starts false, so a new subscriber sees no badge until something sets it.
     */
    private val showBadgeForLibrary = BehaviorSubject.createDefault(false)

    /** The badge state of [tabItem] (latest first), or null for a tab that never has a badge. */
    fun getBadgeObservable(tabItem: HomeTabBarFragment.HomeTabBarItem): Observable<Boolean>? = when (tabItem) {
        // Repeated values are dropped, so observers react only to changes.
        HomeTabBarFragment.HomeTabBarItem.LISTS -> showBadgeForLibrary.distinctUntilChanged()
        else -> null
    }

    fun updateShowBadgeForLibrary(show: Boolean) {
        showBadgeForLibrary.onNext(show)
    }
}
