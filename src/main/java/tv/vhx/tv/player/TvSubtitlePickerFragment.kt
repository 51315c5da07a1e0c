/*
 * A leanback guided step listing "Off" and then the text track names from its arguments, all in
 * one check set. A click reports the row's track index and closes the guided steps. The dismiss
 * listener is tied to onDestroy, not to a click.
 */
package tv.vhx.tv.player

import android.os.Bundle
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import tv.vhx.R

/**
 * Picks the text track of the playing video: "Off" and the names in the argument
 * "text_track_array", the one at "current_text_track_index" checked. The listener gets the chosen
 * track's index (-1 for off).
 */
class TvSubtitlePickerFragment : GuidedStepSupportFragment() {

    private var subtitleSelectedListener: ((Int) -> Unit)? = null
    private var onDismissListener: (() -> Unit)? = null

    fun setSubtitleSelectedListener(listener: (Int) -> Unit) {
        subtitleSelectedListener = listener
    }

    fun setOnDismissListener(listener: () -> Unit) {
        onDismissListener = listener
    }

    override fun onCreateGuidance(savedInstanceState: Bundle?) =
        GuidanceStylist.Guidance(getString(R.string.tv_subtitles_title_text), null, null, null)

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        // Missing arguments or a missing key give -1, so "Off" is checked.
        val current = arguments?.getInt("current_text_track_index", -1) ?: -1
        val names = listOf(getString(R.string.settings_option_off_text)) + arguments?.getStringArrayList("text_track_array").orEmpty()
        // An action's id is its position minus one: "Off" is -1 and the first track name is 0. For
        // example, current 1 checks the third row. A click passes this id on unchanged.
        names.forEachIndexed { i, name ->
            actions += GuidedAction.Builder(requireContext()).id(i - 1L).title(name)
                .checkSetId(GuidedAction.DEFAULT_CHECK_SET_ID).checked(i - 1 == current).build()
        }
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        subtitleSelectedListener?.invoke(action.id.toInt())
        finishGuidedStepSupportFragments()
    }

    /**
     * Runs on destroy rather than on click, so it also fires when the picker is left without a
     * choice.
     */
    override fun onDestroy() {
        super.onDestroy()
        onDismissListener?.invoke()
    }
}
