/*
 * Adapts an available-subscriptions request result to a nullable-list callback: completed forwards
 * its list, failed forwards null, and other result kinds leave the callback uncalled.
 */
package tv.vhx.ui.subscription

import tv.vhx.inapp.Subscription
import tv.vhx.inapp.SubscriptionHandler

internal class SubscriptionsAvailableHandler(private val callback: (List<Subscription>?) -> Unit) : ((SubscriptionHandler.RequestResult<List<Subscription>>) -> Unit) {
    override fun invoke(it: SubscriptionHandler.RequestResult<List<Subscription>>) {
        if (it is SubscriptionHandler.RequestResult.Completed) {
            callback.invoke(it.value)
        } else if (it is SubscriptionHandler.RequestResult.Failed) {
            callback.invoke(null)
        }
    }
}
