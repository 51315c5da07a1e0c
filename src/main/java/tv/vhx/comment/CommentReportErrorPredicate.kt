package tv.vhx.comment

import io.reactivex.functions.Predicate
import retrofit2.HttpException

/** A report the server refuses because the user already reported the comment counts as made. */
object CommentReportErrorPredicate : Predicate<Throwable> {
    /**
     * Only HTTP 409 matches; any other error, network ones included, stays an error.
     */
    override fun test(error: Throwable) = (error as? HttpException)?.code() == 409
}
