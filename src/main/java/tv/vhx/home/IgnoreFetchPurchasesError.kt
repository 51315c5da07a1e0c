package tv.vhx.home

/**
 * Passed as the error handler so a failed purchase fetch does not reach the default error handler.
 */
object IgnoreFetchPurchasesError : (Throwable) -> Unit {

    override fun invoke(throwable: Throwable) {
        // An error fetching the purchases is ignored and the badge is not updated
    }

}
