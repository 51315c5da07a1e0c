package tv.vhx.util.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat

/**
 * A description shown in a few lines; a tap shows all of it ("showing more"), and
 * [resetDescriptionView] folds it back. Listeners hear each change of state.
 */
class ExpandableTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    companion object {
        const val COLLAPSED_LINES = 3
    }

    var isShowingMore = false
        private set

    private var onViewStateChange: ((Boolean) -> Unit)? = null

    init {
        maxLines = COLLAPSED_LINES
        // A tap only expands the text. Folding back is done only through resetDescriptionView.
        setOnClickListener { if (!isShowingMore) setShowingMore(true) }
    }

    fun setDescriptionHtml(html: String) {
        text = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    fun setOnViewStateChange(listener: (Boolean) -> Unit) {
        // A new listener replaces the previous one.
        onViewStateChange = listener
    }

    fun resetDescriptionView() = setShowingMore(false)

    private fun setShowingMore(showingMore: Boolean) {
        isShowingMore = showingMore
        maxLines = if (showingMore) Int.MAX_VALUE else COLLAPSED_LINES
        // The listener hears every call, even when the state did not change.
        onViewStateChange?.invoke(showingMore)
    }
}
