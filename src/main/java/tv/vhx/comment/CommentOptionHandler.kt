/*
 * Runs the action picked from a comment's options popup, with the view, anchor and comment fixed
 * when the handler is built. Deleting is sent only for comments the current user owns, and its
 * result is handled by CommentDeleteCallback. Reporting runs as an Rx chain whose completion
 * action runs on the main thread. Copying puts the comment text on the system clipboard and makes
 * no network call.
 */
package tv.vhx.comment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.models.video.comment.Comment

class CommentOptionHandler(private val commentsView: CommentsView, private val anchorView: View,
                           private val comment: Comment) : (CommentOptionsPopupMenu.CommentOption) -> Unit {

    override fun invoke(commentOption: CommentOptionsPopupMenu.CommentOption) {
        when (commentOption) {
            CommentOptionsPopupMenu.CommentOption.DELETE -> {
                if (comment.currentUserIsOwner) {
                    // For a comment the user does not own, DELETE does nothing. The request is
                    // asynchronous, and the callback gets the anchor view and comments view so it
                    // can update the screen once the response arrives.
                    RestClient.apiServices.deleteComment(comment.id).enqueue(CommentDeleteCallback(anchorView, commentsView, comment))
                }
            }
            // Errors that CommentReportErrorPredicate accepts are turned into completion, so
            // CommentReportCompleteAction runs for them as it does for success.
            CommentOptionsPopupMenu.CommentOption.REPORT -> RestClient.apiServices.reportComment(comment.id)
                    .onErrorComplete(CommentReportErrorPredicate)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onComplete = CommentReportCompleteAction)
            CommentOptionsPopupMenu.CommentOption.COPY -> {
                // Uses the application context, so copying does not depend on any activity still
                // being alive.
                val context = VHXApplication.context
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("Comment", comment.content)
                clipboard.setPrimaryClip(clip)
            }
        }
    }
}
