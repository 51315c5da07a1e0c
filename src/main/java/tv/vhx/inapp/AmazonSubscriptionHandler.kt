/*
 * Runs subscriptions through the Amazon purchasing service for an activity held weakly by the base
 * class. On resume it requests user data, purchase updates and product data for the configured
 * subscription ids. Purchases are started on a new thread. All answers come back through
 * AmazonPurchasingListener, which also fills the companion's cached prices.
 */
package tv.vhx.inapp

import android.app.Activity

import androidx.fragment.app.FragmentActivity

import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult

import java.lang.ref.WeakReference

import tv.vhx.util.Branded

class AmazonSubscriptionHandler(targetActivity: FragmentActivity): SubscriptionHandler(WeakReference(targetActivity)) {
    companion object {
        val amazonPurchasingListener: PurchasingListener by lazy {
            AmazonPurchasingListener()
        }

        fun notifyFulfillment(purchaseData: PurchaseData) {
            // Reports the purchase identified by its token to Amazon as fulfilled.
            PurchasingService.notifyFulfillment(purchaseData.purchaseToken, FulfillmentResult.FULFILLED)
        }

        var monthlyPrice: String? = null
        var yearlyPrice: String? = null
    }

    override fun onResume() {
        // With no configured subscription ids, none of the three requests is sent.
        if (Branded.subscriptionIds.isNotEmpty()) {
            PurchasingService.getUserData()
            // Passing true asks for the full receipt history rather than only changes since the
            // last call.
            PurchasingService.getPurchaseUpdates(true)
            PurchasingService.getProductData(Branded.subscriptionIds.toSet())
        }
    }

    override fun buy(targetActivity: Activity, itemId: String) {
        // The result comes back through the listener's onPurchaseResponse, not from this method.
        Thread { PurchasingService.purchase(itemId) }.start()
    }
}
