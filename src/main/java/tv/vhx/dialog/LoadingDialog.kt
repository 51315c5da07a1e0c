package tv.vhx.dialog

import android.content.Context
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatDialog

/** A spinner over the screen while content is fetched (a deep link's video or collection). */
class LoadingDialog(context: Context) : AppCompatDialog(context) {

    init {
        // Back presses and outside taps cannot dismiss it, so the caller has to.
        setCancelable(false)
        setContentView(ProgressBar(context), ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // A clear window background leaves only the spinner over the screen.
        window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    companion object {
        /**
         * Returns the shown dialog so the caller can dismiss it later.
         */
        fun show(context: Context): LoadingDialog = LoadingDialog(context).also { it.show() }
    }
}
