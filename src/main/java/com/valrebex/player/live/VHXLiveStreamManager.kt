/*
 * Drives a VimeoVideoPlayer from the status of a VHX live video. loadVHXVideo either builds
 * playback info and hands it to the player, or reports a waiting state and starts a
 * VHXLiveVideoStatusTask that polls on its own thread. A successful poll feeds the refreshed info
 * back into loadVHXVideo, so the cycle repeats until the stream plays, ends or polling fails.
 * Player finish and error callbacks can restart polling. Every LiveEvent is posted to the main
 * looper before messageHandler sees it.
 */
package com.valrebex.player.live

import android.os.Handler
import android.os.Looper
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.VimeoVideoPlayer
import com.valrebex.player.core.VimeoVideoPlayerListener
import com.valrebex.player.vhx.model.VHXVideoInfo

/**
 * Handles VHX live video streams.
 *
 * Set PlaybackInfo through the onBuildingPlaybackInfo callback.
 *
 * @param vimeoVideoPlayer VimeoVideoPlayer that will be controlled by the VHXLiveStreamManager.
 * @param messageHandler Will be notified on live video streaming errors and with
 * different [LiveEvent]s.
 *
 */
class VHXLiveStreamManager(
    private val vimeoVideoPlayer: VimeoVideoPlayer,
    private val messageHandler: ((LiveEvent) -> Unit)? = null
) : VimeoVideoPlayerListener {

    sealed class LiveEvent {
        class Ready : LiveEvent()
        class Ended : LiveEvent()
        class Disconnected : LiveEvent()
        class NotStarted : LiveEvent()

        class NoFileFound(
            val liveStatus: VHXVideoInfo.LiveStatus?,
            val error: Exception?
        ) : LiveEvent()

        class PlaybackError(
            val liveStatus: VHXVideoInfo.LiveStatus?,
            val error: Exception?
        ) : LiveEvent()
    }

    /**
     * Gives an option to customize the PlaybackInfo for the provided VHXVideoInfo. By default
     * the PlaybackInfo is created with the [VHXVideoInfo.getPlaybackInfoBuilder] method.
     */
    var onBuildingPlaybackInfo: ((VHXVideoInfo) -> PlaybackInfo?)? = null

    /**
     * Task results arrive on the task's background thread, so events are posted through this
     * handler to reach messageHandler on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var videoInfo: VHXVideoInfo? = null
    /**
     * At most one poller is kept; startTrackingStatus stops the old one before replacing it.
     */
    private var currentTask: VHXLiveVideoStatusTask? = null

    fun loadVHXVideo(videoInfo: VHXVideoInfo) {
        this.videoInfo = videoInfo

        if (videoInfo.liveStatus == VHXVideoInfo.LiveStatus.PENDING) {
            dispatchEvent(LiveEvent.NotStarted())

            startTrackingStatus(true)
        } else if (videoInfo.liveStatus == VHXVideoInfo.LiveStatus.DISCONNECTED || videoInfo.allVideoQualities.isEmpty()) {
            if (videoInfo.liveStatus == VHXVideoInfo.LiveStatus.ENDED) {
                dispatchEvent(
                    LiveEvent.NoFileFound(
                        videoInfo.liveStatus,
                        VHXLiveStreamPlaybackFailedException()
                    )
                )
            } else {
                dispatchEvent(LiveEvent.Disconnected())

                startTrackingStatus(true)
            }
        } else {
            dispatchEvent(LiveEvent.Ready())

            // A null result from the custom builder falls back to the default builder.
            val playbackInfo = onBuildingPlaybackInfo?.invoke(videoInfo)
                ?: videoInfo.playbackInfoBuilder.build()
            vimeoVideoPlayer.updateVideo(playbackInfo)
        }
    }

    /**
     * With autoplayEndedLive true, every successful refresh goes back through loadVHXVideo. With
     * false, any refreshed status other than STARTED is reported as Ended.
     */
    private fun startTrackingStatus(autoplayEndedLive: Boolean) {
        val videoInfo = this.videoInfo ?: return
        // Stopping first keeps two tasks from polling and calling back at once.
        currentTask?.stop()
        currentTask = VHXLiveVideoStatusTask(videoInfo) { result ->
            when (result) {
                is VHXLiveVideoStatusTask.Result.Failure -> {
                    // The reported status is the one captured when polling began, not a refreshed
                    // one.
                    dispatchEvent(
                        LiveEvent.NoFileFound(
                            videoInfo.liveStatus,
                            VHXLiveStreamPlaybackFailedException(cause = result.throwable)
                        )
                    )
                }
                is VHXLiveVideoStatusTask.Result.Success -> {
                    if (!autoplayEndedLive &&
                        result.vhxVideoInfo.liveStatus != VHXVideoInfo.LiveStatus.STARTED
                    ) {
                        dispatchEvent(LiveEvent.Ended())
                    } else {
                        // This may start yet another task, so polling continues for as long as the
                        // stream stays pending or disconnected.
                        loadVHXVideo(result.vhxVideoInfo)
                    }
                }
            }
        }.also { it.start() }
    }

    override fun onLoadingVideo() {}

    override fun onVideoLoaded() {}

    override fun onVideoPlayerStarted() {
        // Playback is moved to the player's default position on start and on resume, not kept at
        // the paused timecode.
        vimeoVideoPlayer.seekToDefaultPosition()
    }

    override fun onVideoPlayerProgress(currentTimecode: Long) {
        // no-op
    }

    /**
     * Playback finishing while the stream has not ended is treated as a disconnect.
     */
    override fun onVideoPlayerFinished() {
        if (videoInfo?.liveStatus == VHXVideoInfo.LiveStatus.ENDED) {
            dispatchEvent(LiveEvent.Ended())
        } else {
            dispatchEvent(LiveEvent.Disconnected())
            // False here means a refresh that is not STARTED ends the session instead of reloading
            // it.
            startTrackingStatus(false)
        }
    }

    override fun onVideoPlayerResumed() {
        vimeoVideoPlayer.seekToDefaultPosition()
    }

    override fun onVideoPlayerPaused() {}

    override fun onVideoPlayerError(exception: Exception?) {
        // Polling restarts only for STARTED or DISCONNECTED streams; in every case the error is
        // still reported.
        if (setOf(
                VHXVideoInfo.LiveStatus.STARTED,
                VHXVideoInfo.LiveStatus.DISCONNECTED
            ).contains(videoInfo?.liveStatus)
        ) {
            startTrackingStatus(true)
        }

        dispatchEvent(LiveEvent.PlaybackError(videoInfo?.liveStatus, exception))
    }

    override fun onVideoPlayerStartedBuffering() {}

    override fun onVideoPlayerFinishedBuffering() {}

    override fun onVideoPlayerSeeked(newTimecode: Long) {
        // no-op
    }

    override fun onFullscreenStateChanged(isFullscreen: Boolean) {}

    override fun onSubtitleTrackChanged(currentSubtitleTrackIndex: Int) {}

    override fun onCastStateChanged(isCasting: Boolean) {}

    override fun onTracksLoaded() {}

    /**
     * A null messageHandler means posted events are dropped.
     */
    private fun dispatchEvent(liveEvent: LiveEvent) = mainHandler.post {
        messageHandler?.invoke(liveEvent)
    }

    /**
     * Cleans up the VimeoVideo by removing the VimeoVideoPlayerListener and stopping any background tasks.
     * This should be called whenever the LiveStreamManager is no longer needed.
     */
    fun destroy() {
        vimeoVideoPlayer.removeVideoPlayerListener(this)
        // This only raises the task's cancel flag, and the flag is set once any tick already in
        // progress has finished.
        currentTask?.stop()
    }
}
