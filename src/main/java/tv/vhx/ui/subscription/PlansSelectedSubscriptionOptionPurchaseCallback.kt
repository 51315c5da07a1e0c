/*
 * Once a purchase returns data, advances the plans step to the finish step with the same manager,
 * the plans step as parent, the stored user and that data.
 */
package tv.vhx.ui.subscription

import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.inapp.PurchaseData

internal class PlansSelectedSubscriptionOptionPurchaseCallback(
    private val parent: PlansSelectedSubscriptionOptionAction,
    private val user: SubscriptionUser
) : (PurchaseData) -> Unit {

    override fun invoke(data: PurchaseData) {
        parent.plans.goNext(SubscriptionStep.FinishSubscription(parent.plans.subscriptionManager, parent.plans, user, data))
    }
}
