/*
 * Handles the sign-up view's option choice: creating an account shows loading, records an opt-out
 * when marketing is declined, and checks the email's subscription status with a result callback;
 * choosing sign-in moves to the TV email-password step only on TV devices.
 */
package tv.vhx.ui.subscription

import android.content.Context
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.ui.subscription.stepviews.signup.SignUpStepView

internal class SignUpPrepareViewOnSelectedOptionLambda internal constructor(
    internal val signUp: SubscriptionStep.SignUp,
    internal val stepView: AbstractStepView,
    internal val isTvDevice: Boolean,
    internal val context: Context
) : (SignUpStepView.Option) -> Unit {

    override fun invoke(option: SignUpStepView.Option) {
        when (option) {
            is SignUpStepView.Option.CreateAccount -> {
                stepView.showLoading()

                // Comparing to false skips a null opt-in, so only an explicit refusal is recorded.
                if (option.subscriptionUser.marketingOptIn == false) {
                    AnalyticsClient.sendEvent(PlatformEventType.COMMUNICATIONS_CONFIRMATION_OPT_OUT)
                }

                signUp.checkSubscriptionStatus(option.subscriptionUser.email, SignUpOnSelectedOptionResultCallback(this, option))
            }
            is SignUpStepView.Option.SignIn -> {
                // On other devices the sign-in option does nothing here.
                if (isTvDevice) {
                    signUp.goNext(SubscriptionStep.TvSignInEmailPassword(signUp.subscriptionManager, signUp))
                }
            }
        }
    }
}
