package tv.vhx.util.download

import android.content.res.ColorStateList
import android.widget.ProgressBar
import androidx.lifecycle.LiveData
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import tv.vhx.util.ui.theme.ThemeManager

/** Delivers the next non-null value of [liveData] to [block] once, then stops observing. */
fun <T> observeOnce(liveData: LiveData<T>, owner: LifecycleOwner, block: (T) -> Unit) {
    liveData.observe(owner, object : Observer<T> {
        override fun onChanged(value: T) {
            // Null values keep the observer attached, so only a non-null value is delivered.
            if (value == null) return
            // Removed before block runs, so a value set inside block is not delivered again.
            liveData.removeObserver(this)
            block(value)
        }
    })
}

/** Tints the spinner in the colour that reads on [backgroundColor], the colour it is drawn over. */
fun ProgressBar.enforceProgressIsVisible(backgroundColor: Int) {
    val tint = ColorStateList.valueOf(ThemeManager.getTextColor(backgroundColor))
    indeterminateTintList = tint
    progressTintList = tint
}
