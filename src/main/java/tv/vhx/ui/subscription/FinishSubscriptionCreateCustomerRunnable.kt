/*
 * Runs a purchase with the finish step's user and purchase data, handing itself to the purchase
 * callback so it can reach both.
 */
package tv.vhx.ui.subscription

import tv.vhx.api.subscription.SubscriptionManager

internal class FinishSubscriptionCreateCustomerRunnable internal constructor(
    internal val subscription: SubscriptionStep.FinishSubscription,
    internal val subscriptionManager: SubscriptionManager
) : Runnable {

    override fun run() {
        subscriptionManager.purchase(subscription.user, subscription.data, FinishSubscriptionCreateCustomerPurchaseCallback(this))
    }
}
