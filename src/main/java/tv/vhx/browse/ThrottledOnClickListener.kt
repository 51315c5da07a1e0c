package tv.vhx.browse

import android.view.View

/** Runs [action] on a click, then keeps [clickedView] disabled for [delayMillis] so repeated taps are dropped. */
class ThrottledOnClickListener(
    private val clickedView: View,
    private val delayMillis: Long,
    private val action: () -> Unit
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Disabled before the action runs, so taps during it and within delayMillis after are
        // dropped. clickedView need not be the view that was clicked.
        clickedView.isEnabled = false
        clickedView.postDelayed({ clickedView.isEnabled = true }, delayMillis)
        action()
    }
}
