package tv.vhx.comment

import tv.vhx.R
import tv.vhx.VHXApplication

/** Thanks the user once a comment is reported. */
object CommentReportCompleteAction : () -> Unit {
    /**
     * Also runs when the server says the comment was already reported.
     */
    override fun invoke() = VHXApplication.showToast(R.string.comment_reported_message)
}
