package tv.vhx.video

import android.content.DialogInterface
import com.valrebex.player.controls.ContinuousPopupView
import tv.vhx.R
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.video.playback.VHXPlayerService

/** The video did not start in time: loading stops and the error shows. */
internal class TimeoutRunnable(private val action: StartPlayerCompletion) : Runnable {
    override fun run() {
        val fragment = action.action.fragment
        // Loading already finished, so a late timeout changes nothing.
        if (!fragment.isLoadingVideo) return
        fragment.cancelLoading = true
        fragment.isLoadingVideo = false
        fragment.hideVideoWrapper()
        fragment.showErrorMessage()
    }
}

/** Goes fullscreen once the player is laid out. */
internal class LayoutRunnable(private val action: StartPlayerCompletion) : Runnable {
    override fun run() {
        // Toggles only when not already fullscreen, so running twice never leaves fullscreen.
        if (!action.action.fragment.isFullscreen()) action.action.fragment.player?.toggleFullscreen()
    }
}

/** After the unsupported-DRM dialog the video goes back to its thumbnail and play button. */
internal class DrmDismissListener(private val action: StartPlayerErrorHandler) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        action.action.fragment.resetPlayer()
    }
}

internal class OnStartedLoadingVideoRunnable(private val listener: VhxVideoPlayerListenerImpl) : Runnable {
    override fun run() {
        listener.fragment.isLoadingVideo = true
        listener.fragment.hideErrorMessage()
    }
}

/** The server refused the video: the player stops. */
internal object OnErrorServiceRequest : (VHXPlayerService) -> Unit {
    override fun invoke(service: VHXPlayerService) {
        // Nothing happens when the service has no player.
        service.player?.reset()
    }
}

/** A video watched to the end starts from the beginning next time. */
internal class ResetPlayStateRunnable(private val listener: VimeoPlayerControlsListener, private val video: Video) : Runnable {
    override fun run() {
        video.playState = PlayState(videoId = video.id, duration = video.duration.seconds, isCompleted = true)
        listener.fragment.player?.trackInfo = null
    }
}

/** Counts down to the next video on the continuous-play popup. */
internal class RemainingTimeUpdatedHandler(
    private val listener: VimeoPlayerControlsListener,
    private val popup: ContinuousPopupView,
) : (Long) -> Unit {
    override fun invoke(remainingMillis: Long) {
        popup.remainingTimeTextView.text =
            listener.fragment.getString(R.string.video_player_continuous_next_in, (remainingMillis + 999) / 1000)
    }
}
