/*
 * Handles the result of restoring a purchase and moves the subscription step on. A Completed
 * result is matched on its purchase outcome: success goes to the success step, a missing purchase
 * goes to finishing or signing up, and payment or unknown errors show a message. A network error
 * shows the network message. Loading is hidden after any of these.
 */
package tv.vhx.ui.subscription

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.inapp.PurchaseData
import tv.vhx.ui.subscription.stepviews.AbstractStepView

internal class RestorePurchaseCallback(private val callback: RestoreSubscriptionCallback, private val purchaseData: PurchaseData) : (SubscriptionManager.Result<SubscriptionManager.PurchaseResult>) -> Unit {
    override fun invoke(result: SubscriptionManager.Result<SubscriptionManager.PurchaseResult>) {
        when (result) {
            is SubscriptionManager.Result.Completed -> {
                // A Completed result with a null value changes nothing except hiding loading at
                // the end.
                result.value?.apply {
                    when (this) {
                        SubscriptionManager.PurchaseResult.SUCCESS -> {
                            callback.step.goNext(SubscriptionStep.Success(callback.step.subscriptionManager, callback.step))
                        }
                        // No subscription was found for this purchase. A logged-in user goes
                        // straight to finishing the subscription with the stored email, and anyone
                        // else signs up first.
                        SubscriptionManager.PurchaseResult.NOT_FOUND -> {
                            if (VHXApplication.preferences.isLoggedIn()) {
                                val user = SubscriptionUser(subscriptionEmail = VHXApplication.preferences.subscriptionEmail)
                                callback.step.goNext(SubscriptionStep.FinishSubscription(callback.step.subscriptionManager, callback.step, user, purchaseData))
                            } else {
                                // The whole purchase is saved in preferences before sign-up,
                                // because the sign-up step receives only the product id.
                                VHXApplication.preferences.pendingSubscriptionPurchaseData = purchaseData
                                callback.step.goNext(SubscriptionStep.SignUp(callback.step.subscriptionManager, callback.step, purchaseData.productId))
                            }
                        }
                        // Both outcomes get the same generic restore-failed message. Any other
                        // outcome falls through to an empty branch.
                        SubscriptionManager.PurchaseResult.UNKNOWN_ERROR, SubscriptionManager.PurchaseResult.PAYMENT_REQUIRED -> {
                            callback.step.view?.showMessage(R.string.subscription_restore_failed_generic_message_error, callback.step.tvFragmentManager)
                        }
                        else -> {
                        }
                    }
                }
            }
            is SubscriptionManager.Result.NetworkError -> {
                callback.step.view?.showNetworkError()
            }
        }
        // This runs after every branch, so the view leaves its loading state however the restore
        // ended.
        callback.step.view?.hideLoading()
    }
}
