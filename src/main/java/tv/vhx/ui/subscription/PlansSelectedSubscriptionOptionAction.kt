/*
 * Starts a purchase when a plan is chosen: picks the product id, records the purchase start,
 * builds a user from stored preferences and hands both to a payment manager whose callback moves
 * to the finish step.
 */
package tv.vhx.ui.subscription

import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.inapp.Subscription
import tv.vhx.ui.subscription.stepviews.PlansStepView
import tv.vhx.ui.subscription.utils.SubscriptionStepPaymentManager
import tv.vhx.util.Branded

internal class PlansSelectedSubscriptionOptionAction(
    internal val plans: SubscriptionStep.Plans,
    private val subscription: Subscription?
) : () -> Unit {

    override fun invoke() {
        // A brand-level Amazon parent id overrides the chosen subscription, so the selection is
        // ignored whenever it is set.
        val productId = Branded.amazonParentSubscriptionId ?: subscription?.id
        // With neither id available, nothing happens.
        if (productId != null) {
            AnalyticsClient.sendEvent(PlatformEventType.PURCHASE_STARTED)

            val user = SubscriptionUser(
                VHXApplication.preferences.userName,
                VHXApplication.preferences.userEmail
            )

            val stepPaymentManager = SubscriptionStepPaymentManager(plans)
            stepPaymentManager.buy(productId, PlansSelectedSubscriptionOptionPurchaseCallback(this, user))
        }
    }

}
