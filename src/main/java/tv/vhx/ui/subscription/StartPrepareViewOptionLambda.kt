/*
 * Maps the start screen's option to the next subscription step and advances to it. Sign-up resumes
 * stored pending user and purchase data when both exist, otherwise chooses plans or sign-up by
 * brand, store and purchase data; browse and sign-in go straight to their steps, with a
 * TV-specific sign-in. Restore shows loading and waits for available subscriptions, so it yields
 * no step here.
 */
package tv.vhx.ui.subscription

import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.ui.subscription.stepviews.StartStepView
import tv.vhx.util.Branded
import tv.vhx.util.Device

internal class StartPrepareViewOptionLambda(
    internal val start: SubscriptionStep.Start,
    internal val stepView: StartStepView
) : (StartStepView.Option) -> Unit {

    override fun invoke(option: StartStepView.Option) {
        // Both pending values are read once before the choice, so every branch tests the same
        // pair.
        val storedSubscriptionUser = VHXApplication.preferences.pendingSubscriptionUser
        val storedPurchaseData = VHXApplication.preferences.pendingSubscriptionPurchaseData
        val step: SubscriptionStep<*>? = when (option) {
            StartStepView.Option.SIGN_UP -> when {
                // A completed checkout should go directly to finishing the subscription process
                storedSubscriptionUser != null && storedPurchaseData != null -> SubscriptionStep.FinishSubscription(start.subscriptionManager, this.start, storedSubscriptionUser, storedPurchaseData)
                // Without pending purchase data, non-AVOD brands outside the Amazon store start with plan selection
                storedPurchaseData == null && !Branded.isAvod() && !VHXApplication.wasInstalledFromAmazon -> {
                    AnalyticsClient.sendEvent(PlatformEventType.SIGN_UP, stepView.screen)
                    SubscriptionStep.Plans(start.subscriptionManager, start)
                }
                // We should always display signup when there's purchase data but no user info
                else -> {
                    // The sign-up event is sent only without purchase data, e.g. for an AVOD brand
                    // or an Amazon install with no pending purchase.
                    if (storedPurchaseData == null) {
                        AnalyticsClient.sendEvent(PlatformEventType.SIGN_UP, stepView.screen)
                    }
                    SubscriptionStep.SignUp(start.subscriptionManager, this.start)
                }
            }
            StartStepView.Option.BROWSE -> {
                AnalyticsClient.sendEvent(PlatformEventType.BROWSE)
                SubscriptionStep.Browse(start.subscriptionManager, start)
            }
            StartStepView.Option.SIGN_IN -> {
                AnalyticsClient.sendEvent(PlatformEventType.SIGN_IN, stepView.screen)
                // Every device type other than TV uses the regular sign-in step.
                when (Device.type) {
                    Device.Type.TV -> SubscriptionStep.TvSignIn(start.subscriptionManager, start)
                    else -> SubscriptionStep.SignIn(start.subscriptionManager, this.start)
                }
            }
            StartStepView.Option.RESTORE -> {
                stepView.showLoading()
                start.onSubscriptionsAvailable(StartPrepareViewNextStepCallback(this))
                // Null means no step is advanced now; the callback continues the flow later.
                null
            }
        }

        step?.let { start.goNext(it) }
    }
}
