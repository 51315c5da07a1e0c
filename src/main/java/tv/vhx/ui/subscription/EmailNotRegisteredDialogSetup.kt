/*
 * Configures the TV full-screen dialog shown for an unregistered sign-in email: it always has a
 * retry confirm button, and it adds a create-account cancel button unless the brand is sign-in
 * only.
 */
package tv.vhx.ui.subscription

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.util.Branded

internal class EmailNotRegisteredDialogSetup(private val step: SubscriptionStep.TvSignInEmailPassword) : (TvFullScreenDialog) -> Unit {
    override fun invoke(it: TvFullScreenDialog) {
        it.setTitle(R.string.subscription_email_not_registered_error)
            .setupConfirmButton(R.string.subscription_sign_up_dialog_email_already_subscribed_try_again_tv_button)

        // Account creation is only offered when the brand is not sign-in only
        if (!Branded.signInOnly) {
            it.setupCancelButton(R.string.subscription_create_account_button) {
                // Amazon installs go straight to SignUp, passing null as its third argument. Other
                // installs choose a plan first.
                val nextStep = if (VHXApplication.wasInstalledFromAmazon) {
                    SubscriptionStep.SignUp(step.subscriptionManager, step, null)
                } else {
                    SubscriptionStep.Plans(step.subscriptionManager, step)
                }
                step.goNext(nextStep)
            }
        }
    }
}
