/*
 * Forwards VHXVideoPlayer events to the VideoDetailFragment. Ads and content starting show the
 * video wrapper, and a decryption error navigates back. Content start also ends loading, cancels
 * pending timeouts and hides any earlier error message. Pause, resume, finish, ad-finish and
 * cast-state events are ignored.
 */
package tv.vhx.video

import tv.vhx.api.models.video.isLiveAndPending
import tv.vhx.video.playback.VHXVideoPlayer

class VhxVideoPlayerListenerImpl(
    val fragment: VideoDetailFragment,
) : VHXVideoPlayer.VHXVideoPlayerListener {

    override fun onStartedLoadingVideo() {
        fragment.activity?.let { activity ->
            OnStartedLoadingVideoRunnable(this).takeIf {
                // Pending live videos skip the runnable; a null video still runs it, since null is
                // not true.
                fragment.video?.isLiveAndPending() != true
            }?.let {
                activity.runOnUiThread(it)
            }
        }
    }

    override fun onAdStarted() {
        fragment.showVideoWrapper()
    }

    override fun onContentStarted() {
        fragment.showVideoWrapper()
        fragment.isLoadingVideo = false
        // Remove timeout callbacks when we actually start playing
        fragment.timeoutHandler.removeCallbacksAndMessages(null)
        // Remove error message (if shown because of previous errors)
        fragment.hideErrorMessage()
        fragment.stopPlaybackIfNeeded()
    }

    override fun onContentPaused() {}
    override fun onAdFinished() {}
    override fun onContentResumed() {}
    override fun onContentFinished() {}
    override fun onDecryptionError() {
        fragment.onBackPressed()
    }

    override fun onCastStateChanged(isCasting: Boolean) {}
}
