/*
 * Drives VHXLiveStreamManager against a local ApiServer that serves two live videos, and checks
 * the sequence of LiveEvents the manager reports. Each test calls watch, which loads the video's
 * info through VHXClient, builds a VimeoVideoPlayer, registers the manager as its listener and
 * starts playback. The list watch returns fills as the manager reports events, and the tests poll
 * it with waitUntil before asserting. tearDown releases every player that was built and stops the
 * server.
 */
package com.valrebex.player.live

import com.valrebex.player.core.VimeoVideoPlayer
import com.valrebex.player.live.VHXLiveStreamManager.LiveEvent
import com.valrebex.player.vhx.FetchListener
import com.valrebex.player.vhx.VHXClient
import com.valrebex.player.vhx.model.VHXVideoInfo
import java.util.concurrent.TimeoutException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.api.ApiServer
import tv.vhx.VHXApplication
import tv.vhx.video.waitUntil

/** Live streams on the stand-in, whose status changes with the seconds since it started. */
@RunWith(RobolectricTestRunner::class)
class VHXLiveStreamManagerTest {

    /**
     * The server starts as the field is initialised, so each test instance gets its own. The tests
     * expect video 1 to pass through not started, ready, disconnected and ended, and video 2 to be
     * disconnected from the start.
     */
    private val server = ApiServer(
        """{"product": {"id": 1, "name": "Live", "color": "#000000", "marketing_opt_in_default": false},
        "videos": [
          {"id": 1, "title": "Concert", "description": "", "seconds": 0, "added": "2024-01-01", "free": true, "formats": ["m3u8"], "live": [3, 12]},
          {"id": 2, "title": "Match", "description": "", "seconds": 0, "added": "2024-01-01", "free": true, "formats": ["m3u8"], "live": [0, 999], "disconnected": [0, 999]}
        ], "collections": [], "packages": [], "customers": [], "comments": []}"""
    ).start()
    /**
     * Every player that watch builds is kept here so that tearDown can release it, even when a
     * test fails before its end.
     */
    private val players = mutableListOf<VimeoVideoPlayer>()

    @After
    fun tearDown() {
        players.forEach { it.release() }
        server.shutdown()
    }

    /**
     * This is the player from the latest watch call, which the tests' wait conditions read.
     */
    private lateinit var player: VimeoVideoPlayer

    private fun watch(videoId: Long): MutableList<LiveEvent> {
        // The base URL must point at this test's server before VHXClient fetches the video info.
        VHXApplication.preferences.baseUrl = server.url
        var info: VHXVideoInfo? = null
        VHXClient.getInstance().loadVHXVideoInfo(videoId, object : FetchListener<VHXVideoInfo> {
            override fun onSuccess(result: VHXVideoInfo) { info = result }
            override fun onFailure(throwable: Throwable) = throw throwable
        })
        // loadVHXVideoInfo answers only through the listener, so the test blocks here until
        // onSuccess has stored the info.
        waitUntil(what = "video $videoId") { info != null }
        val events = mutableListOf<LiveEvent>()
        player = VimeoVideoPlayer(RuntimeEnvironment.getApplication()).also { players += it }
        // The manager's callback appends each LiveEvent to events, which is the list the caller
        // gets back and polls.
        val manager = VHXLiveStreamManager(player) { events += it }
        // The manager is added as a listener before the video loads, so it receives the player's
        // callbacks from the first state change.
        player.addVideoPlayerListener(manager)
        player.exoPlayer.playWhenReady = true
        manager.loadVHXVideo(info!!)
        return events
    }

    @Test
    fun aStreamIsNotStartedThenPlaysThenEnds() {
        val events = watch(1)
        waitUntil(30, "the stream playing") { player.playbackInfo?.videoId == 1L && player.isPlaying }
        waitUntil(30, "the end of the stream") { events.any { it is LiveEvent.Ended } }
        // distinct keeps only the first occurrence of each event class. Repeats of a class
        // collapse, so the assertion checks the order in which each kind first appeared.
        assertEquals(listOf("NotStarted", "Ready", "Disconnected", "Ended"), events.map { it.javaClass.simpleName }.distinct())
    }

    @Test
    fun aStreamDisconnectedForTooLongFails() {
        // Disconnected from the start: under Robolectric a player that plays on when the live
        // playlist goes missing reports no error, so a drop while it plays can't be waited for.
        val events = watch(2)
        // This wait has a far longer limit than the others, so that the manager's own
        // disconnection time-out can fire first.
        waitUntil(150, "the disconnection time-out") { events.any { it is LiveEvent.NoFileFound } }
        // The first event confirms the stream was already disconnected when watching began.
        assertTrue(events.first() is LiveEvent.Disconnected)
        val failure = events.last() as LiveEvent.NoFileFound
        // The time-out is reported as a NoFileFound event whose error wraps a TimeoutException.
        assertTrue(failure.error?.cause is TimeoutException)
    }
}
