/*
 * Tests VHXClient's callback-based fetches against the server that startApiServer launches and
 * points the app at. The fetch helper turns a FetchListener into a CompletableFuture and blocks
 * for at most five seconds. A failure therefore reaches the test as the cause of an
 * ExecutionException, which the failure helper unwraps. The tests cover video info and live
 * status, the parsing of a video with only mp4 files, and the refusal of a subscriber's video to a
 * signed-out user.
 */
package com.valrebex.player.vhx

import com.valrebex.player.vhx.model.VHXVideoInfo
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.api.RestClient
import tv.vhx.signIn
import tv.vhx.startApiServer

@RunWith(RobolectricTestRunner::class)
class VHXClientTest {

    /**
     * startApiServer sets the base URL and resets RestClient, and it runs before the client below
     * is taken.
     */
    private val server = startApiServer()
    /**
     * This is the shared VHXClient instance, taken after the server has been pointed at.
     */
    private val client = VHXClient.getInstance()

    @After
    fun stop() = server.shutdown()

    /** The fetch's result, or its failure as the cause of an ExecutionException. */
    private fun <T> fetch(call: (FetchListener<T>) -> Unit): T {
        val future = CompletableFuture<T>()
        call(object : FetchListener<T> {
            override fun onSuccess(result: T) { future.complete(result) }
            override fun onFailure(throwable: Throwable) { future.completeExceptionally(throwable) }
        })
        // If no callback arrives within five seconds, get throws a TimeoutException rather than an
        // ExecutionException, and the failure helper does not catch it.
        return future.get(5, TimeUnit.SECONDS)
    }

    /**
     * This gives null when the fetch succeeds, or else the throwable passed to onFailure. Callers
     * cast the star-projected listener to the typed one that the client method expects.
     */
    private fun failure(call: (FetchListener<*>) -> Unit): Throwable? =
        try { fetch<Any?> { call(it) }; null } catch (e: ExecutionException) { e.cause }

    @Test
    fun loadsVideoInfoAndLiveStatus() {
        signIn("ada@example.com", "harbour1")
        val info = fetch<VHXVideoInfo> { client.loadVHXVideoInfo(101, it) }
        assertEquals("Pilot", info.name)
        // Both formats of video 101 are listed, in this order.
        assertEquals(listOf("m3u8", "mp4"), info.allVideoQualities.map { it.format })
        assertEquals(600L, info.playState.timecode)

        // The live video starts a minute after the server.
        assertEquals(VHXVideoInfo.LiveStatus.PENDING, fetch<VHXVideoInfo.LiveStatus> { client.getLiveStatus(107, it) })
        // Video 101 is not a live video. getLiveStatus reports the 404 as a FetchFailedException
        // that carries the HTTP status code.
        assertEquals(404, (failure { client.getLiveStatus(101, it as FetchListener<VHXVideoInfo.LiveStatus>) } as FetchFailedException).statusCode)
    }

    @Test
    fun aVideoOfMp4FilesOnlyAndNoThumbnailGivesItsPlaybackInfo() {
        // The video is parsed straight from JSON with the app's base Gson setup, without calling
        // the server.
        val info = RestClient.getBaseGsonBuilder().create().fromJson(
            """{"id": 9, "title": "Clip", "_embedded": {"files": [{"quality": "sd", "format": "mp4", "codec": "h264"}]}}""",
            VHXVideoInfo::class.java)
        // With a single mp4 file and no thumbnail field, the built playback info has one quality,
        // named after the file's quality, and a null thumbnail.
        val playback = info.playbackInfoBuilder.build()
        assertEquals(listOf("sd"), playback.videoQualities.map { it.qualityName })
        assertNull(playback.videoThumbnail)
    }

    @Test
    fun aVideoTheUserMayNotWatchIsForbidden() {
        // Signed out: the free video plays, a subscriber's one is refused.
        assertEquals(1, fetch<VHXVideoInfo> { client.loadVHXVideoInfo(106, it) }.allVideoQualities.size)
        // The refusal arrives as a ForbiddenException, a type of its own rather than a generic
        // failure.
        assertTrue(failure { client.loadVHXVideoInfo(103, it as FetchListener<VHXVideoInfo>) } is ForbiddenException)
    }
}
