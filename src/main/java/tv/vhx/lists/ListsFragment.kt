/*
 * Builds its rows from three requests run together: My List, Continue Watching (taken from the
 * collections) and the user's purchases. They are combined only once all three succeed, and a row
 * for which row() returns null is dropped. A subscription tied to the view's lifetime reloads the
 * rows when My List changes. The library badge is cleared on resume and whenever the fragment is
 * shown again, but only while it is visible. A signed-out user causes no requests, and onNoRows
 * then shows a sign-in prompt instead.
 */
package tv.vhx.lists

import android.os.Bundle
import android.view.View
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.Singles
import io.reactivex.rxkotlin.addTo
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.branded.brandedProductApiClient
import tv.vhx.browse.BrowseRowAdapter
import tv.vhx.browse.BrowseRowsFragment
import tv.vhx.home.NotificationBadgeManager
import tv.vhx.ui.subscription.LaunchOptions

/**
 * The Lists tab of a signed-in user: My List, Continue Watching and a row of each purchase (where
 * the user has any). Seeing it clears the tab's badge of new purchases.
 */
class ListsFragment : BrowseRowsFragment() {

    override val titleText: String get() = getString(R.string.home_tab_lists)

    /**
     * Cleared rather than disposed in onDestroyView, so the same container can hold the
     * subscription of a recreated view.
     */
    private val myListChanges = CompositeDisposable()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The rows load again whenever My List changes, on this screen or another.
        VimeoOTTApiClient.brandedProductApiClient.myListManager.changes
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { reload() }
            .addTo(myListChanges)
    }

    override fun onDestroyView() {
        // Without this, a My List change after the view is gone would still call reload.
        myListChanges.clear()
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs for a fragment hidden behind another tab, so the badge is cleared
        // only when this tab is the one shown.
        if (!isHidden) NotificationBadgeManager.updateShowBadgeForLibrary(false)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Switching tabs by hiding and showing fragments does not go through onResume, so the
        // badge is also cleared here.
        if (!hidden) NotificationBadgeManager.updateShowBadgeForLibrary(false)
    }

    override fun loadRows(itemWidth: Int): Single<List<BrowseRowAdapter>> {
        // A signed-out user gets an empty row list at once, and no request is made.
        if (!VHXApplication.preferences.isLoggedIn) return Single.just(emptyList())
        // The titles are resolved before the requests start; the zip picks them by index 0 to 2,
        // in row order.
        val titles = listOf(R.string.browse_my_list_title, R.string.browse_continue_watching_title, R.string.lists_purchases_title).map(::getString)
        val watching = collections()
            .flatMap { continueWatching(it) }
        // Only a purchases failure falls back to no purchases; an error from My List or Continue
        // Watching fails the whole zip.
        val purchases = VimeoOTTApiClient.PurchaseApiClient.getPurchases().onErrorReturnItem(emptyList())
        // The zip waits for all three results, and the rows keep the order My List, Continue
        // Watching, purchases.
        return Singles.zip(myList(), watching, purchases) { myList, continueWatching, purchases ->
            listOfNotNull(
                row(titles[0], myList, BrowseRowAdapter.Kind.MY_LIST, itemWidth, this),
                row(titles[1], continueWatching, BrowseRowAdapter.Kind.CONTINUE_WATCHING, itemWidth, this),
                row(titles[2], purchases, BrowseRowAdapter.Kind.PURCHASE, itemWidth, this)
            )
        }
    }

    override fun onNoRows() {
        // Signed in with nothing to show keeps the base empty state. Signed out, the user instead
        // gets a prompt whose button opens the subscription gate with skipStart set.
        if (VHXApplication.preferences.isLoggedIn) {
            super.onNoRows()
        } else {
            showMessage(getString(R.string.lists_signed_out_text), getString(R.string.lists_sign_in_button)) {
                homeActivity?.launchSubscriptionGate(LaunchOptions(skipStart = true))
            }
        }
    }

    /** The rows are this screen's whole lists: nothing more to show. */
    override fun onViewAllClick(row: BrowseRowAdapter) = Unit
}
