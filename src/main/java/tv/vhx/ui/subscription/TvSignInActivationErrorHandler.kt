/*
 * Handles a TV sign-in activation failure. It hides loading, shows an error dialog when a fragment
 * manager is present, and clears the stored private OAuth token.
 */
package tv.vhx.ui.subscription

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.util.download.ConnectivityHelper

internal class TvSignInActivationErrorHandler(internal val step: SubscriptionStep.TvSignIn) : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        step.view?.hideLoading()

        // With network access the failure is reported as a connection issue; without it, as no
        // connection.
        val message: Int = if (ConnectivityHelper.hasNetworkAccess) {
            R.string.general_errors_connection_issue_message_error
        } else {
            R.string.general_no_connection_error
        }

        step.tvFragmentManager?.let {
            TvFullScreenDialog()
                .setTitle(message)
                .setupCancelButton(R.string.general_ok_button, ErrorDialogOkAction(this, message))
                .show(it)
        }
        // Cleared whether or not the dialog could be shown.
        VHXApplication.preferences.privateOAuthToken = null
    }
}
