/*
 * Carries the subtitle dialog's pick from its click to its dismiss. The click handler stores the
 * position in the shared state and closes the dialog. The dismiss handler then saves the chosen
 * track for the video and sets it on the player.
 */
package tv.vhx.video

import android.content.Context
import android.content.DialogInterface
import com.valrebex.player.core.TextTrack
import tv.vhx.VHXApplication

/** The subtitle dialog's pick: position 0 is "off", track i is at i + 1. */
internal class SubtitleSelectionState(
    val textTracks: List<TextTrack>,
    val choices: List<String>,
    val videoId: Long,
    val context: Context,
    val listener: VimeoPlayerControlsListener,
) {
    /**
     * This stays -1 until a choice is tapped, so a dialog closed without a tap changes nothing.
     */
    var selectedIndex = -1
}

internal class SubtitleChoiceHandler(
    private val currentIndex: Int,
    private val state: SubtitleSelectionState,
    private val choices: List<String>,
    private val videoId: Long,
    private val context: Context,
    private val listener: VimeoPlayerControlsListener,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        state.selectedIndex = which
        dialog.dismiss()
    }
}

/** On closing the dialog a new pick is kept for the video and shown. */
internal class SubtitleDismissHandler(
    private val currentIndex: Int,
    private val state: SubtitleSelectionState,
    private val choices: List<String>,
    private val videoId: Long,
    private val context: Context,
    private val listener: VimeoPlayerControlsListener,
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        if (state.selectedIndex < 0 || state.selectedIndex == currentIndex) return
        // Position 0 looks up index -1, so getOrNull gives null and subtitles are turned off.
        // Position 2, for example, is track 1.
        val trackId = state.textTracks.getOrNull(state.selectedIndex - 1)?.id
        VHXApplication.preferences.setTextTrackId(videoId, trackId)
        listener.fragment.player?.selectedTextTrackId = trackId
    }
}
