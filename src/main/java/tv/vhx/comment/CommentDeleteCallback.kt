/*
 * Reports how a comment delete request ended. A success removes the comment from the CommentsView
 * and confirms it with a toast. A non-2xx answer or a failed call shows the error toast and leaves
 * the list unchanged.
 */
package tv.vhx.comment

import android.view.View
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.comment.Comment

/** Takes a deleted comment out of the list, or tells that the server kept it. */
class CommentDeleteCallback(
    private val anchorView: View,
    private val commentsView: CommentsView,
    private val comment: Comment,
) : Callback<Unit> {

    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        if (response.isSuccessful) {
            // The removal is posted to the anchor view's message queue, so the rows are rebuilt on
            // the UI thread whichever thread delivers this callback.
            anchorView.post { commentsView.removeComment(comment) }
            VHXApplication.showToast(R.string.comment_deleted_message)
        } else {
            VHXApplication.showToast(R.string.comment_delete_error)
        }
    }

    /**
     * A call that never got an answer shows the same message as a refused delete.
     */
    override fun onFailure(call: Call<Unit>, t: Throwable) {
        VHXApplication.showToast(R.string.comment_delete_error)
    }
}
