/*
 * Adapts a purchase-list request result to a nullable-list callback: a completed request passes
 * its list, a failed one passes null, and any other result kind leaves the callback uncalled.
 */
package tv.vhx.ui.subscription

import tv.vhx.inapp.PurchaseData
import tv.vhx.inapp.SubscriptionHandler

internal class PurchasesAvailableHandler(
    private val callback: (List<PurchaseData>?) -> Unit
) : (SubscriptionHandler.RequestResult<List<PurchaseData>>) -> Unit {
    override fun invoke(it: SubscriptionHandler.RequestResult<List<PurchaseData>>) {
        if (it is SubscriptionHandler.RequestResult.Completed) {
            callback.invoke(it.value)
        } else if (it is SubscriptionHandler.RequestResult.Failed) {
            callback.invoke(null)
        }
    }
}
