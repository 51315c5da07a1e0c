/*
 * Blocks repeat taps by disabling the clicked view for delayMillis, then tells the modal fragment
 * its dim background was pressed.
 */
package tv.vhx

import android.view.View

class DelayedClickListener(
    private val clickedView: View,
    private val delayMillis: Long,
    private val fragment: ModalBaseFragment
) : View.OnClickListener {
    override fun onClick(v: View) {
        clickedView.isEnabled = false
        clickedView.postDelayed({
            clickedView.isEnabled = true
        }, delayMillis)
        fragment.onDimBackgroundPressed()
    }
}
