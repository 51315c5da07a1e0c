/*
 * Covers a category's paging and its four sort orders, a series header's subtitle, about text,
 * share and trailer, moving into a season, the subscription gate for a locked video and for My
 * List, and a header whose item load fails. The server property starts the API server as each test
 * instance is built, and stop shuts it down. open() turns browsing on, starts home, pushes the
 * fragment and waits for its first items. Later steps read the adapter's items and the
 * RecyclerView's children, and after every tap they wait with idleMainUntil, since loads and
 * navigation finish on later main-looper turns.
 */
package tv.vhx.collection

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.branded.getBrandedProductApiClient
import tv.vhx.home.HomeActivity
import tv.vhx.home.startHome
import tv.vhx.idleMainUntil
import tv.vhx.permission.PermissionManager
import tv.vhx.signIn
import tv.vhx.startApiServer
import tv.vhx.ui.collections.CollectionAdapter
import tv.vhx.ui.collections.CollectionDetailView
import tv.vhx.video.VideoDetailFragment

/** Opening a collection: CollectionFragment as HomeActivity shows it, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class CollectionFragmentTest {

    /**
     * Built with the test instance, so each test gets its own server.
     */
    private val server = startApiServer()
    private lateinit var activity: HomeActivity

    @After
    fun stop() = server.shutdown()

    /** Starts the home screen (browsing without signing in) and opens [fragment] over it. */
    private fun open(fragment: CollectionFragment): CollectionFragment {
        // Browsing lets a signed-out visitor past the subscription gate onto the home screen.
        VHXApplication.preferences.isBrowsingEnabled = true
        activity = startHome(HomeActivity::class.java).get()
        activity.navigateToFragment(fragment, "collection")
        // Waits for both the view and the first page of items.
        idleMainUntil { fragment.view != null && adapterOf(fragment)?.items?.isNotEmpty() == true }
        return fragment
    }

    /**
     * Returns null while the view or adapter is missing, so idleMainUntil can poll it.
     */
    private fun adapterOf(fragment: Fragment) = fragment.view?.findViewById<RecyclerView>(R.id.collection_items_view)?.adapter as? CollectionAdapter

    private fun list(fragment: Fragment) = fragment.requireView().findViewById<RecyclerView>(R.id.collection_items_view)

    /**
     * The last fragment of type T in the fragment manager's list.
     */
    private inline fun <reified T : Fragment> opened() = activity.supportFragmentManager.fragments.filterIsInstance<T>().lastOrNull()

    @Test
    fun aCategoryLoadsPageByPageAndSortsInEachOrder() {
        // "New Releases" holds all eight videos, newest first, five to a page.
        val fragment = open(CollectionFragment.newInstance(14, isCategoryFragment = true))
        val adapter = adapterOf(fragment)!!
        assertEquals("New Releases", fragment.requireView().findViewById<Toolbar>(R.id.collection_toolbar).title)
        // Scrolling to the end loads the next page; eight items at five to a page means two pages,
        // five then three.
        list(fragment).scrollToPosition(adapter.itemCount - 1)
        idleMainUntil { adapter.items.size == 8 }
        // The server's order, kept so each sort can be compared with it.
        val serverOrder = adapter.items.map { it.name!! }
        assertEquals("Opening Night Live", serverOrder.first())

        fun sortInDialog(order: Int) {
            // Opens the sort dialog through the toolbar's filter action.
            fragment.requireView().findViewById<Toolbar>(R.id.collection_toolbar).menu.performIdentifierAction(R.id.action_filter, 0)
            val listView: ListView = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            // Clicks the list item at position order, as a tap on that choice would.
            listView.performItemClick(listView.adapter.getView(order, null, listView), order, order.toLong())
            idleMainUntil { true }
        }
        sortInDialog(1)
        // Choice 1 sorts by name A to Z ignoring case; choice 2 sorts Z to A.
        assertEquals(serverOrder.sortedBy { it.lowercase() }, adapter.items.map { it.name })
        sortInDialog(2)
        assertEquals(serverOrder.sortedByDescending { it.lowercase() }, adapter.items.map { it.name })
        sortInDialog(3)
        // Choice 3 orders by updatedAt, so the items equal a copy sorted that way.
        assertEquals(adapter.items.sortedBy { it.updatedAt }, adapter.items)
        sortInDialog(0)
        // Choice 0 restores the order the server sent.
        assertEquals(serverOrder, adapter.items.map { it.name })
    }

    @Test
    fun aSeriesHeaderTrailerShareSeasonsAndTheGateForALockedVideo() {
        // A signed-out visitor on "Harbour Tales": a series of two seasons with a trailer.
        val fragment = open(CollectionFragment.newInstance(10))
        val root = fragment.requireView()
        assertEquals("Harbour Tales", root.findViewById<TextView>(R.id.collection_info_title).text.toString())
        // The subtitle fills in after a later load, so it is waited on.
        idleMainUntil { root.findViewById<TextView>(R.id.collection_info_subtitle).text.toString() == "2 seasons, drama" }
        assertEquals(listOf("Season 1", "Season 2"), adapterOf(fragment)!!.items.map { it.name })
        // Child 0 is the header; the season rows follow it.
        val header = list(fragment).getChildAt(0)
        assertEquals("A drama on the coast.", header.findViewById<TextView>(R.id.expandable_about).text.toString())

        // Share offers the collection's name and address.
        header.findViewById<View>(R.id.collection_info_share).performClick()
        // Share starts a chooser; the wrapped intent's EXTRA_TEXT has the name on its first line
        // and ends with the collection's path.
        val chooser = shadowOf(activity).nextStartedActivity
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith("Harbour Tales\n") && text.endsWith("/collections/10"))

        // The trailer opens over the collection and plays.
        idleMainUntil { fragment.hasStartedPostponedTransition }
        root.findViewById<View>(R.id.collection_info_trailer).performClick()
        // The trailer plays as video 106 in the player of the newest VideoDetailFragment.
        idleMainUntil { opened<VideoDetailFragment>()?.player?.playbackInfo?.videoId == 106L }
        activity.supportFragmentManager.popBackStackImmediate()

        // A season row opens the season in the same screen; its first video, locked, asks for the gate to play.
        list(fragment).getChildAt(1).performClick()
        // Tapping child 1, Season 1, swaps the items for the season's videos 101 and 102 in the
        // same fragment; the test waits until both rows are bound.
        idleMainUntil { adapterOf(fragment)?.items?.map { it.id } == listOf(101L, 102L) && list(fragment).childCount >= 2 }
        val row = list(fragment).getChildAt(0)
        // Row 0, video 101, shows the lock.
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.item_lock).visibility)
        row.findViewById<View>(R.id.item_thumb).performClick()
        // A thumb tap on a locked video opens the subscription fragment and marks the collection's
        // arguments to start watching once the user is authenticated.
        idleMainUntil { activity.findSubscriptionFragment()?.isAdded == true }
        assertTrue(fragment.requireArguments().getBoolean(CollectionFragment.START_WATCHING_ON_AUTHENTICATION))

        // A tap on the row opens the video's page.
        activity.supportFragmentManager.popBackStackImmediate()
        // Child 1 is video 102; tapping the row itself opens the video's page rather than the
        // gate.
        list(fragment).getChildAt(1).performClick()
        idleMainUntil { opened<VideoDetailFragment>()?.arguments?.getLong("VideoDetail.videoId") == 102L }
    }

    @Test
    fun aHeaderWhoseItemsFailToLoadDropsItsWatchButton() {
        VHXApplication.preferences.isBrowsingEnabled = true
        // The header is built on its own, with home started only to give it an activity context.
        val header = CollectionDetailView(startHome(HomeActivity::class.java).get())
        // The server stops before the collection is set, so loading its items fails.
        server.shutdown()
        header.collection = tv.vhx.api.models.collection.Collection().also { it.id = 13 }
        val watching = header.findViewById<View>(R.id.collection_watching_container)
        // Moves the looper clock 100 ms on each check so that delayed work runs, until the
        // watching container is gone.
        idleMainUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); watching.visibility == View.GONE }
    }

    @Test
    fun aSubscriberTogglesMyListFromTheHeaderAndAVisitorGetsTheGate() {
        // Signed out with browsing on, so My List goes through the gate.
        val visitor = open(CollectionFragment.newInstance(10))
        idleMainUntil { list(visitor).getChildAt(0)?.findViewById<View>(R.id.collection_info_my_list) != null }
        list(visitor).getChildAt(0).findViewById<View>(R.id.collection_info_my_list).performClick()
        idleMainUntil { activity.findSubscriptionFragment()?.isAdded == true }
        // The visitor's tap marks the arguments to add the collection to My List once
        // authenticated.
        assertTrue(visitor.requireArguments().getBoolean(CollectionFragment.ADD_TO_MY_LIST_ON_AUTHENTICATION))

        signIn("ada@example.com", "harbour1")
        var granted: Boolean? = null
        // Refreshes the permission status after signing in and waits for its callback.
        PermissionManager.updatePermissionStatus(VHXApplication.context) { granted = it }
        idleMainUntil { granted != null }
        val myList = VimeoOTTApiClient.getBrandedProductApiClient().myListManager
        // Loads My List now, so the next header opens with collection 10 already on it.
        myList.refreshMyList().blockingGet()

        // open() starts a new HomeActivity and reassigns activity.
        val fragment = open(CollectionFragment.newInstance(10))
        idleMainUntil { list(fragment).getChildAt(0)?.findViewById<View>(R.id.collection_info_my_list)?.isSelected == true }
        val button = list(fragment).getChildAt(0).findViewById<View>(R.id.collection_info_my_list)
        button.performClick()
        idleMainUntil { !button.isSelected }
        assertEquals(VHXApplication.getString(R.string.general_my_list_removed_message_text), ShadowToast.getTextOfLatestToast())
        // The server's own list confirms the removal.
        assertFalse(myList.refreshMyList().blockingGet().any { it.id == 10L })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        button.performClick()
        idleMainUntil { button.isSelected }
        // Adding again puts collection 10 back on the server's list.
        assertTrue(myList.refreshMyList().blockingGet().any { it.id == 10L })
    }
}
