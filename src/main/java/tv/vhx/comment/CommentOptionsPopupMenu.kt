package tv.vhx.comment

import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import android.widget.PopupMenu
import tv.vhx.R
import tv.vhx.api.models.video.comment.Comment

/**
 * The options of one comment: copy it, report someone else's, delete one's own. The chosen one
 * goes to [onOptionSelected].
 */
class CommentOptionsPopupMenu(
    context: Context,
    anchor: View,
    comment: Comment,
    private val onOptionSelected: (CommentOption) -> Unit,
) : PopupMenu(context, anchor) {

    /**
     * Reordering these entries changes both the menu order and the item ids the click listener
     * decodes.
     */
    enum class CommentOption(@StringRes val title: Int) {
        COPY(R.string.comment_option_copy),
        REPORT(R.string.comment_option_report),
        DELETE(R.string.comment_option_delete)
    }

    /** What the menu offers, in order. */
    val options = listOf(CommentOption.COPY) +
            if (comment.currentUserIsOwner) CommentOption.DELETE else CommentOption.REPORT

    init {
        // Each item's id and order are the option's ordinal. COPY therefore always comes first,
        // and the click listener maps the id back through values().
        options.forEach { menu.add(0, it.ordinal, it.ordinal, it.title) }
        setOnMenuItemClickListener { item ->
            onOptionSelected.invoke(CommentOption.values()[item.itemId])
            // Returning true marks the click as handled.
            true
        }
    }
}
