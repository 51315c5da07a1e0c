/*
 * Handles the store's subscription list for the plans step: a non-empty list fills the plan view,
 * otherwise non-AVOD brands get a store-unavailable message whose text depends on whether the app
 * came from Amazon.
 */
package tv.vhx.ui.subscription

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.inapp.Subscription
import tv.vhx.ui.subscription.stepviews.PlansStepView
import tv.vhx.util.Branded

internal class PlansPrepareViewSubscriptionsCallback constructor(
    internal val plans: SubscriptionStep.Plans,
    internal val stepView: PlansStepView
) : (List<Subscription>?) -> Unit {

    override fun invoke(subscriptions: List<Subscription>?) {
        if (subscriptions != null && !subscriptions.isEmpty()) {
            stepView.setupForSubscriptions(subscriptions)
        } else if (!Branded.isAvod()) {
            val resId = if (VHXApplication.wasInstalledFromAmazon) R.string.general_errors_store_unavailable_title_error_amazon else R.string.general_errors_store_unavailable_title_error_google
            stepView.showMessage(resId, plans.tvFragmentManager, PlansPrepareViewStoreUnavailableCallback(this@PlansPrepareViewSubscriptionsCallback))
        }

        // Loading is hidden on every path, including the AVOD case with no subscriptions, where
        // nothing else is shown.
        stepView.hideLoading()
    }
}
