/*
 * Acts on the subscription status of the email entered to create an account. A new email either
 * creates a free account for AVOD brands or starts sign-up validation and purchase; a known email
 * stops loading and, depending on brand and device, authenticates by email, switches the TV view
 * to its email-recognized state or moves to the password step.
 */
package tv.vhx.ui.subscription

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.subscription.SubscriptionManager.SubscriptionStatusResult
import tv.vhx.ui.subscription.stepviews.signup.SignUpStepView
import tv.vhx.ui.subscription.stepviews.signup.TvSignUpStepView
import tv.vhx.util.Branded
import tv.vhx.util.Device

internal class SignUpOnSelectedOptionResultCallback(private val parent: SignUpPrepareViewOnSelectedOptionLambda, private val option: SignUpStepView.Option) : (SubscriptionStatusResult) -> Unit {

    override fun invoke(subscriptionStatusResult: SubscriptionStatusResult) {
        when (subscriptionStatusResult) {
            SubscriptionStatusResult.NONE -> {
                // The cast relies on only CreateAccount options reaching this callback, which is
                // how the sign-up option lambda builds it.
                val subscriptionUser = (option as SignUpStepView.Option.CreateAccount).subscriptionUser

                if (Branded.isAvod()) {
                    parent.signUp.subscriptionManager.createFreeAccount(subscriptionUser) { parent.signUp.onPurchaseFinished(it) }
                }

                if (!Branded.isAvod()) {
                    AnalyticsClient.sendEvent(PlatformEventType.SIGN_UP_STARTED)
                    subscriptionUser.isValid { isValid ->
                        parent.signUp.waitingAmazonResponse = Device.isFireTv
                        parent.signUp.purchase(parent.stepView, isValid, parent.signUp.subscriptionId)
                    }
                }
            }
            else -> {
                parent.stepView.hideLoading()
                if (!parent.isTvDevice) {
                    VHXApplication.showToast(parent.context.getString(R.string.subscription_sign_up_dialog_email_already_subscribed_title_text))
                }
                val email = (option as SignUpStepView.Option.CreateAccount).subscriptionUser.email
                val stepView = parent.stepView

                // Password-less brands authenticate by email before the TV check, so TV devices
                // only get the recognized view when passwords are used.
                when {
                    !Branded.hasPassword -> parent.signUp.authenticate(email)
                    stepView is TvSignUpStepView -> stepView.setupEmailRecognizedView()
                    else -> parent.signUp.goNext(SubscriptionStep.SignInPassword(parent.signUp.subscriptionManager, parent.signUp, email))
                }
            }
        }
    }
}
