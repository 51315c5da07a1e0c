/*
 * Opens VideoDetailFragment from the home screen against a local API server whose catalogue marks
 * video 105 as DRM-protected, through open, which signs in, enables browsing, navigates to the
 * video and waits until the fragment has loaded it. The tests check the shown details, thumbnail
 * and stream URL, then the gate from the play button and from a forbidden player answer. They also
 * cover end-of-video reset and continuous playback with previous and next, subtitle choice kept
 * per video and dropped on a load error, and the dialog for an unsupported DRM licence. playing
 * ties the player's video, its play state and the container's visibility together.
 */
package tv.vhx.video

import android.net.Uri
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.valrebex.player.vhx.ForbiddenException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.api.ApiServer
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.home.HomeActivity
import tv.vhx.home.shownTexts
import tv.vhx.home.startHome

/** The detail screen as the home screen shows it, with its player, against the stand-in (video 105 is given DRM). */
@RunWith(RobolectricTestRunner::class)
class VideoDetailFragmentTest {

    /**
     * The replacement must match the resource's exact text "\"id\": 105,"; different spacing there
     * would leave 105 without the drm flag.
     */
    private val server = ApiServer(ApiServer::class.java.getResource("/api/catalogue.json")!!.readText()
        .replace("\"id\": 105,", "\"id\": 105, \"drm\": true,")).start()
        .also { VHXApplication.preferences.baseUrl = it.url; tv.vhx.api.RestClient.reset() }
    private lateinit var activity: HomeActivity
    private val preferences get() = VHXApplication.preferences

    @After
    fun tearDown() = server.shutdown()

    /** Signs [email] in, starts the home screen and opens [videoId] as a browse row of [collectionId] does. */
    private fun open(email: String, videoId: Long, collectionId: Long?): VideoDetailFragment {
        // Emails starting with "ada" use one password and every other email the second.
        signInCustomer(email, if (email.startsWith("ada")) "harbour1" else "harbour2")
        preferences.isBrowsingEnabled = true
        activity = startHome(HomeActivity::class.java).get()
        activity.navigateToFragment(VideoDetailFragment.newInstance(videoId, collectionId))
        var fragment: VideoDetailFragment? = null
        waitUntil(what = "the video") {
            // The fragment is found by its class name as tag and is reassigned on each poll until
            // it shows the requested video.
            fragment = activity.supportFragmentManager.findFragmentByTag(VideoDetailFragment::class.java.name) as VideoDetailFragment?
            fragment?.video?.id == videoId
        }
        return fragment!!
    }

    /**
     * True only when the player has loaded that video, is set to play when ready, and its
     * container is visible.
     */
    private fun VideoDetailFragment.playing(videoId: Long) = player?.playbackInfo?.videoId == videoId &&
            player?.vimeoVideoPlayer?.exoPlayer?.playWhenReady == true && videoPlayerContainer?.visibility == View.VISIBLE

    private fun gateOpens() = waitUntil(what = "the subscription gate") { activity.findSubscriptionFragment()?.isAdded == true }

    @Test
    fun aSubscriberSeesTheVideosDetailsAndItPlays() {
        val fragment = open("ada@example.com", 101, 11)
        waitUntil(what = "the details") {
            shownTexts(fragment.requireView()).containsAll(listOf("Pilot", "Harbour Tales", "A ferry captain comes home.", "drama",
                "Cast: Mara Quinn, Tomas Reyes\nCrew: Director: Ines Ward", "Second Light"))
        }
        val thumbnail = fragment.requireView().findViewById<ImageView>(R.id.video_thumbnail)
            .getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag)
        assertEquals(server.url + "images/videos/101/large.png",
            thumbnail.javaClass.getDeclaredField("model").apply { isAccessible = true }.get(thumbnail))
        // Autoplay (on unless turned off) starts it through the activity's player service
        waitUntil(what = "playback") { fragment.playing(101) }
        assertEquals(server.url + "media/101.m3u8", fragment.player!!.playbackInfo!!.videoQuality!!.url)
    }

    @Test
    fun aViewerWhoMayNotWatchGetsTheGateFromThePlayButton() {
        val fragment = open("ben@example.com", 102, 11)
        fragment.requireView().findViewById<View>(R.id.video_play_button).performClick()
        gateOpens()
        // The gate opens without any player being created.
        assertNull(fragment.player)
    }

    @Test
    fun aForbiddenAnswerToThePlayerOpensTheGate() {
        val fragment = open("ben@example.com", 104, 13)
        waitUntil(what = "playback") { fragment.playing(104) }
        // As the player service reports a 403 of the files route
        fragment.player!!.vimeoVideoPlayer.dispatchError(ForbiddenException())
        gateOpens()
        // The loaded playback is cleared once the gate opens.
        assertNull(fragment.player!!.playbackInfo)
    }

    @Test
    fun theEndGoesOnToTheNextVideoOrResetsAndPreviousAndNextMove() {
        // With continuous playback off, the end resets the screen to the play button on the same
        // video.
        preferences.setContinuousPlayback(false)
        val fragment = open("ada@example.com", 101, 11)
        waitUntil(what = "the end and reset") { fragment.ended && fragment.player?.playbackInfo == null }
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.video_play_button).visibility)
        assertEquals(101L, fragment.video!!.id)

        preferences.setContinuousPlayback(true)
        fragment.requireView().findViewById<View>(R.id.video_play_button).performClick()
        // With it on, play at the end moves on to video 102 and starts it.
        waitUntil(what = "the next video") { fragment.video?.id == 102L && fragment.playing(102) }

        fragment.player!!.controls!!.findViewById<View>(R.id.player_controls_previous).performClick()
        waitUntil(what = "the previous video") { fragment.video?.id == 101L && fragment.playing(101) }
        fragment.player!!.controls!!.findViewById<View>(R.id.player_controls_next).performClick()
        // The next control updates the fragment's arguments within the click, so it is checked at
        // once without waiting for playback.
        assertEquals(102L, fragment.requireArguments().getLong(VideoDetailFragment.VIDEO_ID))
    }

    @Test
    fun aSubtitleChoiceIsKeptForItsVideoAndALoadErrorTurnsThemOff() {
        val fragment = open("ada@example.com", 101, 11)
        val player = fragment.player!!
        waitUntil(what = "the subtitles") { fragment.playing(101) && player.textTracks.any { it.name == "French" } }
        player.controls!!.findViewById<View>(R.id.player_controls_subtitles).performClick()
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // The choices are Off followed by the loaded text tracks.
        assertEquals(listOf("Off", "English", "French"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        // Clicks the position whose entry reads French.
        list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it) == "French" }, 0)
        val french = player.textTracks.first { it.name == "French" }.id
        waitUntil(what = "French") { player.selectedTextTrackId == french }
        val subtitles = player.playbackInfo!!.subtitles
        assertEquals(french, preferences.getTextTrackId(101, subtitles, null))
        // The choice is stored for video 101 only; 102 has none.
        assertNull(preferences.getTextTrackId(102, subtitles, null))

        val loaded = player.playbackInfo
        val url = subtitles.first { it.languageCode == "fr" }.url
        // A 404 for the French subtitle file, dispatched as the player would.
        player.vimeoVideoPlayer.dispatchError(HttpDataSource.InvalidResponseCodeException(404, "Not Found", emptyMap(), DataSpec(Uri.parse(url))))
        // The error handling replaces playbackInfo within the dispatch call.
        assertNotSame(loaded, player.playbackInfo)
        waitUntil(what = "the toast") { ShadowToast.getTextOfLatestToast() == "The subtitles could not be loaded, so they are off." }
        // Playback reloads with text tracks present but none selected.
        waitUntil(what = "the reload without subtitles") { fragment.playing(101) && player.textTracks.isNotEmpty() && player.selectedTextTrackId == null }
        // The stored French choice for 101 is cleared as well.
        assertNull(preferences.getTextTrackId(101, subtitles, null))
    }

    @Test
    fun anUnsupportedDrmLicenceShowsItsDialog() {
        val fragment = open("ada@example.com", 105, 13)
        // The dialog appears once the DRM video's licence turns out unsupported here.
        waitUntil(what = "the dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("This video is protected in a way this device does not support.", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.dismiss()
        waitUntil(what = "the play button") { fragment.requireView().findViewById<View>(R.id.video_play_button).visibility == View.VISIBLE }
        // After the dialog, nothing is left loaded in the player.
        assertNull(fragment.player!!.playbackInfo)
    }
}
