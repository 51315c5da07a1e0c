/*
 * Drives the home screen's Browse and Lists tabs as a signed-in user against a local API server:
 * opening row items and a row's "view all", toggling My List from a cell, recovering from a failed
 * toggle, and the Lists tab following My List changes. The helpers first find a row in the
 * vertical browse list by its collection name and scroll it into view, then find a cell in that
 * row's horizontal list. They wait with idleMainUntil at each step, because the adapters fill and
 * the view holders bind only after later main-looper turns. In setUp the server must be running
 * before signIn, and signIn must come before the activity starts.
 */
package tv.vhx.browse

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.api.ApiServer
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.collection.CollectionFragment
import tv.vhx.home.HomeActivity
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem
import tv.vhx.home.collectionOffersSort
import tv.vhx.home.startHome
import tv.vhx.idleMainUntil
import tv.vhx.lists.ListsFragment
import tv.vhx.signIn
import tv.vhx.startApiServer
import tv.vhx.video.VideoDetailFragment

@RunWith(RobolectricTestRunner::class)
class BrowseFragmentTest {

    private lateinit var server: ApiServer
    private lateinit var activity: HomeActivity

    @Before
    fun setUp() {
        server = startApiServer()
        signIn("ada@example.com", "harbour1")
        // Started after signing in, so home opens in the signed-in state.
        activity = startHome(HomeActivity::class.java).get()
    }

    @After
    fun tearDown() = server.shutdown()

    /** The row named [name] on the visible tab, scrolled into view. */
    private fun row(name: String): View {
        val list = activity.visibleTabFragment!!.requireView().findViewById<RecyclerView>(R.id.browse_list)
        // Waits for the adapter and the row, since the rows arrive from the server after the view
        // exists.
        idleMainUntil { (list.adapter as? BrowseAdapter)?.rows?.any { it.collection.name == name } == true }
        val position = (list.adapter as BrowseAdapter).rows.indexOfFirst { it.collection.name == name }
        // A view holder exists only for a bound position, so the list scrolls first and then waits
        // for the row to bind.
        list.scrollToPosition(position)
        idleMainUntil { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun cell(row: View, position: Int): View {
        val cells = row.findViewById<RecyclerView>(R.id.browse_row_list)
        idleMainUntil { cells.findViewHolderForAdapterPosition(position) != null }
        return cells.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Counts only fragments that are still added, so one that has been popped doesn't match.
     */
    private fun opened(type: Class<*>) = activity.supportFragmentManager.fragments.any { type.isInstance(it) && it.isAdded }

    private fun back() {
        Thread.sleep(600) // back is ignored right after a navigation
        activity.onBackPressed()
        // Waits until the back stack is empty, so each back() returns to the tab's root screen.
        idleMainUntil { activity.supportFragmentManager.backStackEntryCount == 0 }
    }

    @Test
    fun aRowItemOpensItsVideoOrCollectionAndViewAllTheCollection() {
        cell(row("Documentaries"), 0).performClick()
        idleMainUntil { opened(VideoDetailFragment::class.java) }
        back()
        cell(row("Harbour Tales"), 0).performClick() // Season 1, a generic collection
        idleMainUntil { opened(CollectionFragment::class.java) && activity.collectionOffersSort() }
        back()
        row("New Releases").findViewById<View>(R.id.browse_row_title_wrapper).performClick()
        // The row title opens the whole collection, found by its fragment tag "14", the id that
        // CollectionFragmentTest opens as New Releases.
        idleMainUntil { (activity.supportFragmentManager.findFragmentByTag("14") as? CollectionFragment)?.isAdded == true && activity.collectionOffersSort() }
    }

    @Test
    fun myListTogglesFromACell() {
        val button = cell(row("Documentaries"), 1).findViewById<View>(R.id.my_list_button)
        // The second cell starts outside My List: its button is shown and not selected.
        assertTrue(button.isShown && !button.isSelected)
        button.performClick()
        idleMainUntil { button.isSelected }
        // Toggling My List must leave the user signed in.
        assertTrue(VHXApplication.preferences.isLoggedIn)
    }

    @Test
    fun aFailedMyListRequestLeavesTheButtonAsItWasAndTheNextTapWorks() {
        val button = cell(row("Documentaries"), 1).findViewById<View>(R.id.my_list_button)
        val errors = listOf(R.string.general_actions_my_list_add_error, R.string.general_actions_my_list_remove_error).map { VHXApplication.getString(it) }
        // With the server down the request fails; either the add or the remove error toast is
        // accepted.
        server.shutdown()
        button.performClick()
        idleMainUntil { ShadowToast.getTextOfLatestToast() in errors }
        // After the failure the button keeps its unselected state.
        assertFalse(button.isSelected)

        // Reassigning server lets tearDown shut down the new one; the sign-in is repeated against
        // it.
        server = startApiServer()
        signIn("ada@example.com", "harbour1")
        button.performClick()
        idleMainUntil { button.isSelected }
    }

    @Test
    fun theListsTabFollowsMyList() {
        activity.selectTab(HomeTabBarItem.LISTS)
        idleMainUntil { activity.visibleTabFragment is ListsFragment }
        // Reads the My List ids in display order from the row's adapter.
        fun myList() = (row("My List").findViewById<RecyclerView>(R.id.browse_row_list).adapter as BrowseRowAdapter).items.map { it.id }
        // From the server's data, My List starts with 104, then 10.
        assertEquals(listOf(104L, 10L), myList())
        cell(row("My List"), 0).findViewById<View>(R.id.my_list_button).performClick()
        val removed = VHXApplication.getString(R.string.general_my_list_removed_message_text)
        // Removing the first item (104) shows the removed toast and leaves only 10.
        idleMainUntil { ShadowToast.getTextOfLatestToast() == removed && myList() == listOf(10L) }

        // Added on the Browse tab, it shows on the Lists tab.
        activity.selectTab(HomeTabBarItem.BROWSE)
        idleMainUntil { activity.visibleTabFragment is BrowseFragment }
        cell(row("Documentaries"), 1).findViewById<View>(R.id.my_list_button).performClick()
        activity.selectTab(HomeTabBarItem.LISTS)
        // The item added from the Documentaries cell, 105, shows at the front of the list.
        idleMainUntil { myList() == listOf(105L, 10L) }
    }
}
