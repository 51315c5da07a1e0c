/*
 * Routes sign-in by the email's subscription status: an unknown email shows an error toast, brands
 * without passwords authenticate by email directly, and the rest move to the password step.
 */
package tv.vhx.ui.subscription

import tv.vhx.R
import tv.vhx.api.subscription.SubscriptionManager.SubscriptionStatusResult
import tv.vhx.util.Branded
import tv.vhx.util.ToastHelper

internal class SignInPrepareViewStatusCallback constructor(
    private val parent: SignInPrepareViewLambda,
    private val email: String
) : (SubscriptionStatusResult) -> Unit {

    override fun invoke(subscriptionStatusResult: SubscriptionStatusResult) {
        if (subscriptionStatusResult === SubscriptionStatusResult.NONE) {
            ToastHelper.showToast(parent.context, R.string.subscription_email_not_registered_error)
            parent.stepView.hideLoading()
        } else if (!Branded.hasPassword) {
            // Loading is left showing here, unlike the other two branches, while authentication
            // runs.
            parent.signIn.authenticate(email)
        } else {
            parent.signIn.goNext(SubscriptionStep.SignInPassword(parent.signIn.subscriptionManager, parent.signIn, email))
            parent.stepView.hideLoading()
        }
    }
}
