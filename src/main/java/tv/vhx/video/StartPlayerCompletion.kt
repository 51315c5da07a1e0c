package tv.vhx.video

import com.valrebex.player.vhx.model.VHXVideoInfo
import tv.vhx.api.models.live.liveInfo
import tv.vhx.api.models.video.isLiveAndPending
import tv.vhx.video.playback.VHXPlayerService

/**
 * Runs on the main thread after the playback request completes.
 */
internal class StartPlayerCompletion(
    val action: StartPlayerAction,
    private val service: VHXPlayerService,
) : () -> Unit {
    override fun invoke() {
        // Cancel anything that we ought to cancel!
        if (action.fragment.cancelLoading) {
            // On cancel the player is destroyed only if the fragment is detached or leaving;
            // otherwise it is kept for reuse.
            if (action.fragment.activity == null || action.fragment.isRemoving || !action.fragment.isAdded) {
                // Only release player if the fragment is gone
                service.destroyPlayer()
            }
            return
        }
        action.fragment.video?.let { video ->
            // Show the wrapper for pending live videos, otherwise start the playback timeout
            if (video.isLiveStream) {
                // Live videos get no timeout; only a pending live stream shows the wrapper now.
                if (video.liveInfo?.status == VHXVideoInfo.LiveStatus.PENDING) {
                    action.fragment.showVideoWrapper()
                }
            } else if (!video.isLiveStream) {
                // Stop loading if timeout has been reached
                action.fragment.timeoutHandler.postDelayed(
                    TimeoutRunnable(action = this),
                    action.fragment.startPlaybackTimeout,
                )
            }
            // Loading is cleared only on the first start, so later completions leave the flag
            // alone.
            if (!action.fragment.started) {
                action.fragment.started = true
                action.fragment.isLoadingVideo = false
            }
            // Playing on Chromecast: drop the timeout and show the wrapper
            if (action.fragment.isVideoPlayingOnChromecast(video.id)) {
                // Casting has no local playback to time out, so every pending timeout callback is
                // dropped.
                action.fragment.timeoutHandler.removeCallbacksAndMessages(null)
                action.fragment.showVideoWrapper()
            }
        }
        // Enter fullscreen mode
        if (action.fragment.fixedFullscreenMode || action.fragment.shouldGoFullscreen) {
            // The 600 ms delay lets the wrapper lay out before switching to fullscreen.
            if (!action.fragment.isFullscreen()) {
                action.fragment.videoWrapper?.let { videoWrapper ->
                    videoWrapper.postDelayed(LayoutRunnable(action = this), 600)
                }
            }
        }

        // Live pending videos are set up only after the playback request completes
        action.fragment.video?.let { video ->
            if (video.isLiveAndPending()) {
                // Mirrors the deferral in StartPlayerAction for live pending videos.
                action.fragment.setupPlayer()
            }
        }
    }
}
