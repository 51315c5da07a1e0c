/*
 * Prepares the finish-subscription view: records a sign-up start for logged-out users, schedules
 * customer creation with zero delay, then shows the loading state.
 */
package tv.vhx.ui.subscription

import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.ui.subscription.stepviews.signup.FinishSubscriptionStepView

internal class FinishSubscriptionPrepareViewLambda internal constructor(
    private val view: FinishSubscriptionStepView,
    private val subscription: SubscriptionStep.FinishSubscription
) : () -> Unit {

    override fun invoke() {
        // Only logged-out users count as starting a sign-up here.
        if (!VHXApplication.preferences.isLoggedIn) {
            AnalyticsClient.sendEvent(PlatformEventType.SIGN_UP_STARTED)
        }
        subscription.createCustomerDelayed(0)
        view.showLoading()
    }
}
