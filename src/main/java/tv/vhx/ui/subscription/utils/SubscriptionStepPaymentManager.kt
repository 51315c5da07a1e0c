/*
 * Starts an in-app subscription purchase for a subscription step and passes the billing result
 * back to that step. buy stores the subscription id and completion callback and shows the step
 * view's loading state, except on Fire TV. It then registers itself as the PaymentListener with
 * the step's subscriptionManager. A success sends a conversion analytics event and runs the stored
 * callback. Cancel and failure hide loading, and failure also shows an error dialog and clears the
 * stored id and callback.
 */
package tv.vhx.ui.subscription.utils

import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.extension.showDialogIfNotFinishing
import tv.vhx.inapp.PaymentListener
import tv.vhx.inapp.PurchaseData
import tv.vhx.ui.subscription.SubscriptionStep
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.util.Device

class SubscriptionStepPaymentManager(
    private val subscriptionStep: SubscriptionStep<AbstractStepView>
) : PaymentListener {

    private var subscriptionId: String? = null
    private var onCompleteCallback: ((purchaseData: PurchaseData) -> Unit)? = null

    fun buy(subscriptionId: String, onCompleteCallback: ((purchaseData: PurchaseData) -> Unit)?) {
        this.subscriptionId = subscriptionId
        this.onCompleteCallback = onCompleteCallback

        if (!Device.isFireTv()) {
            subscriptionStep.view?.showLoading()
        }
        // The manager reports back only through the listener methods below, so the callback has to
        // be stored before this call.
        subscriptionStep.subscriptionManager.buy(subscriptionId, this)
    }

    // PaymentListener
    override fun paymentSuccessful(purchaseData: PurchaseData) {
        AnalyticsClient.sendEvent(PlatformEventType.CONVERSION)
        onCompleteCallback?.invoke(purchaseData)
    }

    override fun paymentCanceled() {
        subscriptionStep.view?.hideLoading()
    }

    override fun paymentFailed() {
        subscriptionStep.view?.hideLoading()
        subscriptionStep.context?.showDialogIfNotFinishing {
            it.setMessage(R.string.subscription_purchase_failed_message_error).setPositiveButton(R.string.general_ok_button, null)
            // Drop the pending purchase once the failure is reported
            subscriptionId = null
            onCompleteCallback = null
        }
    }
}
