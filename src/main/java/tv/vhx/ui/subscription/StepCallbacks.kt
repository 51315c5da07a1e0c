package tv.vhx.ui.subscription

import android.content.Context
import android.content.DialogInterface
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.extension.debugLog
import tv.vhx.inapp.Subscription
import tv.vhx.ui.subscription.stepviews.signin.SignInStepView
import tv.vhx.ui.subscription.stepviews.signup.FinishSubscriptionStepView
import tv.vhx.util.Branded

/** Without the store there are no plans: the step is left once the message is dismissed. */
internal class PlansPrepareViewStoreUnavailableCallback(private val parent: PlansPrepareViewSubscriptionsCallback) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        // Runs once the message is dismissed, leaving the plans step.
        parent.plans.goBack()
    }
}

/** The server registered the purchase (Success) or didn't (the finish step's error state). */
internal class FinishSubscriptionCreateCustomerPurchaseCallback(private val runnable: FinishSubscriptionCreateCustomerRunnable) :
    (SubscriptionManager.Result<SubscriptionManager.PurchaseResult>) -> Unit {
    override fun invoke(result: SubscriptionManager.Result<SubscriptionManager.PurchaseResult>) {
        val step = runnable.subscription
        // Only a completed SUCCESS advances. A failure or any other result puts the finish step in
        // its error state.
        if (result is SubscriptionManager.Result.Completed && result.value == SubscriptionManager.PurchaseResult.SUCCESS) {
            step.goNext(SubscriptionStep.Success(runnable.subscriptionManager, step))
        } else {
            step.view?.setState(FinishSubscriptionStepView.State.ERROR)
        }
    }
}

/**
 * An ad-supported brand's signed-in user who isn't yet its customer gets the free account, so the
 * brand's videos open for them.
 */
internal class SubscriberLookupCallback(private val handler: AuthenticationResultHandler, private val user: SubscriptionUser) :
    (SubscriptionManager.Result<SubscriptionManager.SubscriptionStatusResult>) -> Unit {
    override fun invoke(result: SubscriptionManager.Result<SubscriptionManager.SubscriptionStatusResult>) {
        // Only a user with status NONE gets the free account; an error or any other status changes
        // nothing.
        if (result is SubscriptionManager.Result.Completed && result.value == SubscriptionManager.SubscriptionStatusResult.NONE) {
            // Its outcome is only logged; nothing waits for it.
            handler.step.subscriptionManager.createFreeAccount(user) { debugLog("Free account for ${user.email}: $it") }
        }
    }
}

/** After the activation error, a fresh code is asked for. */
internal class ErrorDialogOkAction(private val handler: TvSignInActivationErrorHandler, private val message: Int) : () -> Unit {
    override fun invoke() {
        // The message is only logged here before a new code is requested.
        debugLog("Activation failed: ${VHXApplication.getString(message)}")
        handler.step.startActivation()
    }
}

/** Restoring waits for the store: without it a message says so, with it the purchases are restored. */
internal class StartPrepareViewNextStepCallback(private val parent: StartPrepareViewOptionLambda) : (List<Subscription>?) -> Unit {
    override fun invoke(subscriptions: List<Subscription>?) {
        // Null means the store is unavailable. An empty list still goes on to restore.
        if (subscriptions == null) {
            parent.stepView.hideLoading()
            // The message names the store the app was installed from.
            val message = if (VHXApplication.wasInstalledFromAmazon) R.string.general_errors_store_unavailable_title_error_amazon else R.string.general_errors_store_unavailable_title_error_google
            parent.stepView.showMessage(message, parent.start.tvFragmentManager)
        } else {
            parent.start.restoreSubscription()
        }
    }
}

/** The sign-in email was entered: the server says whether it has an account. */
internal class SignInPrepareViewLambda(
    internal val signIn: SubscriptionStep.SignIn,
    internal val stepView: SignInStepView,
    internal val context: Context
) : (String) -> Unit {
    override fun invoke(email: String) {
        stepView.showLoading()
        // Loading is hidden here only on failure; a completed result goes on to the status
        // callback.
        signIn.subscriptionManager.hasAccount(email) { result ->
            if (result is SubscriptionManager.Result.Completed) {
                SignInPrepareViewStatusCallback(this, email).invoke(result.value)
            } else {
                stepView.hideLoading()
                // Any result that isn't Completed is shown as a network error.
                stepView.showNetworkError()
            }
        }
    }
}
