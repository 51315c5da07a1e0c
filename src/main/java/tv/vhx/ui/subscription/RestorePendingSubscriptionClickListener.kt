/*
 * Dialog click handler that finishes a pending subscription by moving the step to
 * FinishSubscription with the stored purchase, whichever button was pressed.
 */
package tv.vhx.ui.subscription

import android.content.DialogInterface

import tv.vhx.VHXApplication
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.inapp.PurchaseData

internal class RestorePendingSubscriptionClickListener(private val step: SubscriptionStep<*>, private val purchaseData: PurchaseData) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The user is built from the email saved in preferences, not from anything entered in this
        // step.
        val user = SubscriptionUser(email = VHXApplication.preferences.userEmail)
        step.goNext(SubscriptionStep.FinishSubscription(step.subscriptionManager, step, user, purchaseData))
    }
}
