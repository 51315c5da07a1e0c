package tv.vhx.util.download

import android.content.Context
import android.media.MediaCodec
import androidx.appcompat.app.AlertDialog
import tv.vhx.R

/** Tells the user why a protected video can't be played, from its DRM error; [onDismiss] runs once the dialog is closed. */
fun showErrorDialog(exception: MediaCodec.CryptoException, context: Context, onDismiss: () -> Unit) {
    val message = when (exception.errorCode) {
        // A missing or expired key gets the licence text. Any other code falls back to the generic
        // message.
        MediaCodec.CryptoException.ERROR_NO_KEY, MediaCodec.CryptoException.ERROR_KEY_EXPIRED ->
            R.string.video_player_drm_license_error_description_text
        MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION ->
            R.string.video_player_drm_output_protection_error_description_text
        else -> R.string.video_player_drm_unknown_error_description_text
    }
    // onDismiss runs on every close: OK, back, or a tap outside.
    AlertDialog.Builder(context)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, null)
        .setOnDismissListener { onDismiss() }
        .show()
}
