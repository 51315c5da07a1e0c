package tv.vhx.home

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import tv.vhx.R

/** The home screen's bottom tab bar: four tabs, one selected, LISTS with a badge. */
class HomeTabBarFragment : Fragment() {

    enum class HomeTabBarItem(@IdRes val viewId: Int) {
        BROWSE(R.id.tab_browse), SEARCH(R.id.tab_search), LISTS(R.id.tab_lists), PROFILE(R.id.tab_profile);

        companion object {
            /**
             * Matches the exact, case-sensitive name. An unknown name gives null instead of
             * throwing like valueOf.
             */
            fun findByName(name: String): HomeTabBarItem? = values().firstOrNull { it.name == name }
        }
    }

    private var onTabSelected: ((HomeTabBarItem) -> Unit)? = null

    var selectedTabItem: HomeTabBarItem? = null
        private set

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_home_tab_bar, container, false).also { view ->
            HomeTabBarItem.values().forEach { item ->
                view.findViewById<View>(item.viewId).setOnClickListener { selectTabItem(item) }
            }
            // A tab selected before the view existed is marked once the view is created.
            selectedTabItem?.let { updateSelection(view, it) }
        }

    fun setOnTabSelectedListener(listener: (HomeTabBarItem) -> Unit) {
        onTabSelected = listener
    }

    /** Selects [tabItem] and tells the listener, also when it was selected already (the screen then pops to its root). */
    fun selectTabItem(tabItem: HomeTabBarItem) {
        // Stored even without a view, so that onCreateView can apply it.
        selectedTabItem = tabItem
        view?.let { updateSelection(it, tabItem) }
        // The listener runs after the views show the selection, including for a repeat selection.
        onTabSelected?.invoke(tabItem)
    }

    private fun updateSelection(view: View, tabItem: HomeTabBarItem) {
        // Exactly one tab ends up selected.
        HomeTabBarItem.values().forEach { view.findViewById<View>(it.viewId).isSelected = it == tabItem }
    }

    /**
     * Shows or hides [tabItem]'s badge. A badge restored with the activity ([savedInstanceState] not
     * null) appears at once; a new one fades in.
     */
    fun createBadgeObserver(tabItem: HomeTabBarItem, activity: Activity, savedInstanceState: Bundle?): (Boolean) -> Unit = { show ->
        val badge = activity.findViewById<View>(tabItem.viewId)?.findViewById<View>(R.id.tab_badge)
        if (badge != null && (badge.visibility == View.VISIBLE) != show) {
            badge.visibility = if (show) View.VISIBLE else View.GONE
            if (show && savedInstanceState == null) {
                badge.alpha = 0f
                // Fades in over 300 ms.
                badge.animate().alpha(1f).duration = BADGE_FADE_MILLIS
            }
        }
    }

    private companion object {
        const val BADGE_FADE_MILLIS = 300L
    }
}
