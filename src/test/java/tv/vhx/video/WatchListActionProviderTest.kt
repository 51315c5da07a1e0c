package tv.vhx.video

import androidx.appcompat.app.AppCompatActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.Video
import tv.vhx.branded.brandedProductApiClient
import tv.vhx.startApiServer

/** My List from the detail screen's top bar, against the stand-in (Ada is a subscriber). */
@RunWith(RobolectricTestRunner::class)
class WatchListActionProviderTest {

    /**
     * Each test instance gets its own server, and tearDown shuts it down after every test.
     */
    private val server = startApiServer()

    @After
    fun tearDown() = server.shutdown()

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val bar = VHXVideoActionBar(activity).also { activity.setContentView(it) }
    /**
     * A getter, so every use reads the manager from the client at that moment.
     */
    private val myList get() = VimeoOTTApiClient.brandedProductApiClient.myListManager

    /**
     * The toast record is cleared first, so a toast with the same text from an earlier tap cannot
     * end the wait at once.
     */
    private fun tap(toast: String) {
        ShadowToast.reset()
        bar.watchListActionProvider.onPerformDefaultAction()
        waitUntil(what = toast) { ShadowToast.getTextOfLatestToast() == toast }
    }

    /**
     * Asks the server again, so the result reflects its saved list and not the bar's local state.
     */
    private fun onServersList(id: Long) = myList.refreshMyList().blockingGet().any { it is Video && it.id == id }

    @Test
    fun aVideoIsAddedToAndRemovedFromMyList() {
        signInCustomer("ada@example.com", "harbour1")
        myList.refreshMyList().blockingGet()
        bar.setVideo(VimeoOTTApiClient.brandedProductApiClient.video(101).get().blockingGet(), 11)
        // Starts from an unselected button, so the first tap has to add the video.
        bar.setWatchlistButtonSelected(false)

        tap("Added to My List")
        assertTrue(bar.watchListActionProvider.selected)
        assertTrue(onServersList(101))

        tap("Removed from My List")
        assertEquals(false, bar.watchListActionProvider.selected)
        assertEquals(false, onServersList(101))
    }

    @Test
    fun aRefusedAddShowsItsErrorAndUndoesTheSelection() {
        signInCustomer("ada@example.com", "harbour1")
        // No video 999 exists, so the server finds nothing for "video/999" and answers the PUT
        // with 404.
        bar.setVideo(Video().apply { id = 999 }, null)

        tap("Could not add to My List.")
        assertEquals(false, bar.watchListActionProvider.selected)

        // The button still works afterwards.
        myList.refreshMyList().blockingGet()
        // The video is set again from the server after the failed add.
        bar.setVideo(VimeoOTTApiClient.brandedProductApiClient.video(101).get().blockingGet(), 11)
        tap("Added to My List")
        assertTrue(onServersList(101))
    }

    @Test
    fun aViewerWithoutSubscriptionIsSentToTheGate() {
        val actions = mutableListOf<VHXVideoActionBar.Action>()
        // Records every action the bar sends out, so the test can check that exactly one was sent.
        bar.onActionListener = { actions += it }
        bar.setVideo(Video().apply { id = 101 }, null)
        bar.watchListActionProvider.onPerformDefaultAction()
        assertEquals(VHXVideoActionBar.Action.Forbidden.Target.WATCH_LIST, (actions.single() as VHXVideoActionBar.Action.Forbidden).target)
    }
}
