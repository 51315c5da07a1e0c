/*
 * Restores the first purchase reported on the device and hands the result to
 * RestorePurchaseCallback, which uses this object to reach the step. When there is nothing to
 * restore, it hides loading and reports the failure. On TV that report is a full-screen dialog,
 * and on other devices it is a toast.
 */
package tv.vhx.ui.subscription

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.inapp.PurchaseData
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.util.Device
import tv.vhx.util.ToastHelper

internal class RestoreSubscriptionCallback(internal val step: SubscriptionStep<*>) : (List<PurchaseData>?) -> Unit {
    override fun invoke(data: List<PurchaseData>?) {
        // Any purchases after the first are ignored. A null list and an empty list both count as
        // nothing to restore.
        val purchaseData = data?.firstOrNull()
        if (purchaseData == null) {
            step.view?.hideLoading()

            // Only on TV does the wording depend on an Amazon install; every other device gets the
            // Google message.
            val message = if (Device.type == Device.Type.TV) {
                if (VHXApplication.wasInstalledFromAmazon) R.string.subscription_restore_failed_message_error_amazon else R.string.subscription_restore_failed_message_error_google
            } else {
                R.string.subscription_restore_failed_message_error_google
            }

            if (Device.type == Device.Type.TV) {
                // Without a TV fragment manager, no message is shown at all.
                step.tvFragmentManager?.let {
                    val dialog = TvFullScreenDialog()
                    dialog.setTitle(message)
                    dialog.setupCancelButton(R.string.general_ok_button)
                    dialog.show(it)
                }
            } else {
                ToastHelper.showToast(step.context, message)
            }
        } else {
            step.subscriptionManager.restore(purchaseData, RestorePurchaseCallback(this, purchaseData))
        }
    }
}
