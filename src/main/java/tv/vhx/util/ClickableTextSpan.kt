package tv.vhx.util

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/** A span that runs [onClick] when tapped, drawn in the text's own colour. */
class ClickableTextSpan(private val onClick: () -> Unit) : ClickableSpan() {

    override fun onClick(widget: View) = onClick()

    override fun updateDrawState(ds: TextPaint) {
        // super is not called, so the span keeps the text's colour and no underline instead of the
        // link style.
        ds.isUnderlineText = false
    }
}
