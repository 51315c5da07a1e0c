/*
 * Starts the player service on a video the viewer may not watch and checks how the refusal comes
 * back. It checks the playback request's error and what the player's controls report through their
 * listener.
 */
package tv.vhx.video.playback

import android.widget.FrameLayout
import com.valrebex.player.controls.ContinuousPopupView
import com.valrebex.player.controls.VimeoPlayerControls
import com.valrebex.player.vhx.ForbiddenException
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.api.ApiServer
import tv.vhx.VHXApplication
import tv.vhx.video.waitUntil

/** The player service with a video the viewer may not watch (the screen's own cases: VideoDetailFragmentTest). */
@RunWith(RobolectricTestRunner::class)
class VHXPlayerServiceTest {

    /**
     * Video 2 has no "free" flag and the catalogue has no customers, so no request carries a token
     * and /videos/2/files answers 403. The base URL is set before the service and its client are
     * built.
     */
    private val server = ApiServer(
        """{"product": {"id": 1, "name": "Films", "color": "#000000", "marketing_opt_in_default": false},
        "videos": [
          {"id": 2, "title": "Members Only", "description": "", "seconds": 2, "added": "2024-01-01", "formats": ["m3u8"]}
        ], "collections": [], "packages": [], "customers": [], "comments": []}"""
    ).start().also { VHXApplication.preferences.baseUrl = it.url; tv.vhx.api.RestClient.reset() }
    private val context = RuntimeEnvironment.getApplication()
    private val service = VHXPlayerService(context)
    private val errors = mutableListOf<Exception>()

    @After
    fun tearDown() {
        // The player is destroyed first, while the server is still up.
        service.destroyPlayer()
        server.shutdown()
    }

    /** Starts [videoId]; the request's error, or null once the video is loaded. */
    private fun start(videoId: Long): Throwable? {
        val data = service.getPlayerFor(VHXPlayerService.TrackInfo(videoId), FrameLayout(context), false, null)
        // Only onError matters here; the other callbacks do nothing.
        data.player.controls?.listener = object : VimeoPlayerControls.VimeoPlayerControlsListener {
            override fun onError(ex: Exception) { errors += ex }
            override fun setupContinuousPopupForNextMedia(continuousPopupView: ContinuousPopupView) {}
            override fun onSubtitlesAvailable() {}
            override fun onSubtitlesButtonPressed() {}
            override fun onVideoEnded(hasEnded: Boolean, playNext: Boolean) {}
            override fun onFullscreen(fullscreen: Boolean) {}
            override fun goToNextMedia() {}
            override fun goToPreviousMedia() {}
            override fun onControlsVisibilityChanged(isShowing: Boolean) {}
        }
        var result: Result<Unit>? = null
        // The request finishes off the test thread, so waitUntil keeps the looper running until
        // either callback sets result.
        data.playbackRequest.subscribe({ result = Result.success(Unit) }, { result = Result.failure(it) })
        waitUntil(what = "the playback request") { result != null }
        return result!!.exceptionOrNull()
    }

    @Test
    fun aVideoTheViewerMayNotWatchFailsWithA403ThePlayerReports() {
        // The request fails with ForbiddenException, and the controls report exactly one error
        // whose message contains 403.
        assertTrue(start(2) is ForbiddenException)
        assertTrue(errors.single().message!!.contains("403"))
    }
}
