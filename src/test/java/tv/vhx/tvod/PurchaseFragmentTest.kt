/*
 * Opens PurchaseFragment inside a Robolectric HomeActivity against a local API server, going
 * through openPackage, which signs in, starts the home screen, navigates to the fragment tagged
 * with its id and idles until the list adapter holds items. The tests then check several
 * behaviours: the header texts and item order; that the start-watching button opens
 * VideoDetailFragment with its flags and plays the first item; that rows rebound during a slow
 * page load keep their own titles; that a video opened with the package is not reopened after
 * recreation; and that an expired rental still lists what it held.
 */
package tv.vhx.tvod

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.R
import tv.vhx.home.HomeActivity
import tv.vhx.home.startHome
import tv.vhx.idleMainUntil
import tv.vhx.signIn
import tv.vhx.startApiServer
import tv.vhx.util.adapters.pagination.PaginatedAdapter
import tv.vhx.video.VideoDetailFragment

/** A purchased package (PurchaseFragment) as HomeActivity opens it, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class PurchaseFragmentTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own server, and stop shuts
     * it down after that test.
     */
    private val server = startApiServer()

    @After
    fun stop() = server.shutdown()

    /**
     * Set only by openPackage; the recreation test works through its own controller instead.
     */
    private lateinit var activity: HomeActivity

    /** Ada (who bought one package and rented another), or who else is named, opens package [id] from the home screen. */
    private fun openPackage(id: Long, email: String = "ada@example.com", password: String = "harbour1"): Pair<View, PurchaseAdapter> {
        signIn(email, password)
        activity = startHome(HomeActivity::class.java).get()
        val fragment = PurchaseFragment.newInstance(id)
        activity.navigateToFragment(fragment, id.toString())
        // Waiting on the adapter's items rather than the view alone matters, because the list
        // fills only after the fragment's request returns; the chain of null checks keeps the
        // condition false while the view or adapter is missing.
        idleMainUntil { (fragment.view?.findViewById<RecyclerView>(R.id.collection_items_view)?.adapter as? PurchaseAdapter)?.items?.isNotEmpty() == true }
        val view = fragment.requireView()
        // The hard cast fails the test with ClassCastException if the list holds another adapter
        // type.
        return view to view.findViewById<RecyclerView>(R.id.collection_items_view).adapter as PurchaseAdapter
    }

    @Test
    fun aPackageShowsItsHeaderAndItemsAndStartsWatching() {
        val (view, adapter) = openPackage(30)
        assertEquals("Director's Cut", view.findViewById<TextView>(R.id.collection_info_title).text.toString())
        assertEquals("2 videos", view.findViewById<TextView>(R.id.collection_info_subtitle).text.toString())
        // Items keep the server's order, so 108 comes before 105.
        assertEquals(listOf(108L, 105L), adapter.items.map { it.id })

        val list = view.findViewById<RecyclerView>(R.id.collection_items_view)
        // The button lives in a bound row of the list, which exists only after layout, so the
        // click waits for it.
        idleMainUntil { list.findViewById<View>(R.id.startWatchingButton) != null }
        list.findViewById<View>(R.id.startWatchingButton).performClick()
        // VideoDetailFragment is added under its class name as tag, which is how it is looked up
        // here and below.
        idleMainUntil { activity.supportFragmentManager.findFragmentByTag(VideoDetailFragment::class.java.name) != null }
        val detail = activity.supportFragmentManager.findFragmentByTag(VideoDetailFragment::class.java.name)!!.requireArguments()
        assertEquals(108L, detail.getLong("VideoDetail.videoId"))
        // Both flags must be set on the opened detail.
        assertTrue(detail.getBoolean("VideoDetail.noWatchlist") && detail.getBoolean("VideoDetail.hideShare"))
        val video = activity.supportFragmentManager.findFragmentByTag(VideoDetailFragment::class.java.name) as VideoDetailFragment
        // Passes only once the player has loaded the package's first item, 108.
        idleMainUntil { video.player?.playbackInfo?.videoId == 108L }
    }

    @Test
    fun rowsBoundWhileTheNextPageLoadsShowTheirOwnItems() {
        // Cy's box set holds six videos, five on its first page; the second page comes late.
        server.slowRequest = "items?page=2"
        val (view, adapter) = openPackage(32, "cy@example.com", "harbour3")
        val list = view.findViewById<RecyclerView>(R.id.collection_items_view)
        // Scrolling to the last row asks for the next page, which the server holds back, so the
        // adapter stays in Loading while rows are rebound.
        list.scrollToPosition(adapter.itemCount - 1)
        idleMainUntil { adapter.state == PaginatedAdapter.State.Loading }
        adapter.notifyDataSetChanged() // the rows are bound again while it loads
        // Item rows sit one position after their item, as the mapping below shows (position p
        // shows items[p-1]), so items.size is the position of the last item row.
        idleMainUntil { list.findViewHolderForAdapterPosition(adapter.items.size) != null }
        // With five items this covers positions 1 to 5; rows not laid out yield null and are
        // dropped.
        val rows = (1..adapter.items.size).mapNotNull { list.findViewHolderForAdapterPosition(it) }
        assertEquals(rows.map { adapter.items[it.adapterPosition - 1].name }, rows.map { it.itemView.findViewById<TextView>(R.id.item_title).text.toString() })
    }

    @Test
    fun aVideoOpenedWithThePackageIsNotOpenedAgainOnceLeft() {
        signIn("ada@example.com", "harbour1")
        val controller = startHome(HomeActivity::class.java)
        // The second argument names video 108 to open with the package, which adds
        // VideoDetailFragment over it.
        controller.get().navigateToFragment(PurchaseFragment.newInstance(30, 108), "30")
        idleMainUntil { controller.get().supportFragmentManager.findFragmentByTag(VideoDetailFragment::class.java.name) != null }
        controller.get().supportFragmentManager.popBackStackImmediate()
        // Recreation restores the fragments from saved state, which is where a stale request to
        // open 108 would reappear.
        controller.recreate()
        idleMainUntil { (controller.get().supportFragmentManager.findFragmentByTag("30") as? PurchaseFragment)?.view != null }
        // Ten rounds of 100 ms sleep plus idling give any delayed reopening time to run before the
        // check.
        repeat(10) { Thread.sleep(100); idleMainUntil { true } }
        assertNull(controller.get().supportFragmentManager.findFragmentByTag(VideoDetailFragment::class.java.name))
    }

    @Test
    fun anExpiredRentalStillOpensWithWhatItHeld() {
        // Ada's two-day rental of "Season 2 Rental" ended a day ago.
        val (view, adapter) = openPackage(31)
        assertEquals("Season 2 Rental", view.findViewById<TextView>(R.id.collection_info_title).text.toString())
        assertEquals(listOf(103L), adapter.items.map { it.id })
        // The purchase itself reports expired, yet the screen above still showed its item 103.
        assertTrue(tv.vhx.api.client.VimeoOTTApiClient.PurchaseApiClient.getPurchase(31).blockingGet().isExpired())
    }
}
