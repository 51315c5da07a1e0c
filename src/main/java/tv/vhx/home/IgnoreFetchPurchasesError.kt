package tv.vhx.home

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Passed as the error handler so a failed purchase fetch does not reach the default error handler.
 */
object IgnoreFetchPurchasesError  : Lambda<Unit>(1), Function1<Throwable, Unit> {

    override fun invoke(throwable: Throwable) {
        // An error fetching the purchases is ignored and the badge is not updated
    }

}
