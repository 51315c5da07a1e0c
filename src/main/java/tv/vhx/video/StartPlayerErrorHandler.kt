/*
 * Handles a failed playback request on the main thread, after unwrapping a CompositeException, by
 * comparing the error with VHXPlayerService reasons. A missing file shows a toast after 300 ms and
 * restores the play button. A missing video shows a toast and goes back. An unsupported DRM
 * license pauses playback and shows a dialog. Any other error shows the error message unless
 * loading was cancelled.
 */
package tv.vhx.video

import androidx.appcompat.app.AlertDialog
import io.reactivex.exceptions.CompositeException
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.video.playback.VHXPlayerService

internal class StartPlayerErrorHandler(
    val action: StartPlayerAction,
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        // Unwrap CompositeException to get to actual exception (if any)
        var unwrapped: Throwable = error
        if (error is CompositeException) {
            // Only the first inner exception is checked; a null or empty list falls back to the
            // composite itself, which matches no reason.
            unwrapped = error.exceptions?.getOrNull(0) ?: error
        }
        if (unwrapped == VHXPlayerService.Reason.FileNotFound) {
            action.fragment.videoWrapper?.let { videoWrapper ->
                videoWrapper.postDelayed({
                    action.fragment.video?.let {
                        VHXApplication.showToast(VHXApplication.context.getString(R.string.video_player_file_not_found, it.name))
                    }
                }, 300)
            }
            action.fragment.hideVideoWrapper()
            action.fragment.showPlayButton()
        } else if (unwrapped == VHXPlayerService.Reason.VideoNotFound) {
            VHXApplication.showToast(R.string.video_player_playback_generic_message_error)
            action.fragment.activity?.onBackPressed()
        } else if (unwrapped == VHXPlayerService.Reason.UnsupportedDrmLicense) {
            action.fragment.setPlayWhenReady(false)
            action.fragment.context?.let { context ->
                AlertDialog.Builder(
                    context,
                    R.style.ThemedDialog,
                )
                    .setMessage(
                        R.string.item_details_failed_to_load_offline_drm_video_message_error,
                    )
                    .setPositiveButton(R.string.general_ok_button, null)
                    .setOnDismissListener(
                        DrmDismissListener(
                            action = this,
                        ),
                    )
                    .show()
            }
        } else if (!action.fragment.cancelLoading) {
            // Returning here skips the isLoadingVideo reset at the end.
            if (action.fragment.isRemoving) {
                return
            }
            // Hide the video and show the error message
            action.fragment.hideVideoWrapper()
            action.fragment.showErrorMessage()
        }
        // Loading is done/cancelled
        action.fragment.isLoadingVideo = false
    }
}
