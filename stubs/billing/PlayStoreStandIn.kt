/*
 * Stand-in for the Play Store's billing service (see IInAppBillingService.kt): a store that sells
 * the subscriptions in its product table below to the app whose package it is given. The device has
 * no payment method, so a buy is answered BILLING_UNAVAILABLE and nothing gets paid; the store holds
 * a purchase only when a test calls holdPurchase. Tests and the start command bind it for the
 * service intent "com.android.vending.billing.InAppBillingService.BIND" (src/test/java/tv/vhx/Stores.kt).
 */
package stubs.billing

import android.os.Bundle
import com.android.vending.billing.IInAppBillingService
import org.json.JSONObject
import java.util.UUID

class PlayStoreStandIn(private val sellerPackage: String) : IInAppBillingService.Stub() {

    private class Product(val id: String, val priceMicros: Long, val period: String, val trial: String?, val title: String)

    /** The seller's subscription products in the store's listing. */
    private val products = listOf(
        Product("tv.vhx.subscription.monthly", 4_990_000, "P1M", "P7D", "Monthly"),
        Product("tv.vhx.subscription.yearly", 49_990_000, "P1Y", "P7D", "Yearly"),
        Product("tv.vhx.subscription.weekly", 1_490_000, "P1W", null, "Weekly")
    )

    private val purchases = mutableListOf<JSONObject>()

    /** The test's own purchase: the store now holds a paid subscription to [productId]. */
    fun holdPurchase(productId: String): String {
        require(products.any { it.id == productId }) { "No such product: $productId" }
        val token = UUID.randomUUID().toString()
        purchases += JSONObject()
            .put("orderId", "GPA.${token.take(8)}")
            .put("packageName", sellerPackage)
            .put("productId", productId)
            .put("purchaseTime", System.currentTimeMillis())
            .put("purchaseState", 0)
            .put("purchaseToken", token)
            .put("autoRenewing", true)
        return token
    }

    override fun getSkuDetails(apiVersion: Int, packageName: String, type: String, skusBundle: Bundle): Bundle {
        if (packageName != sellerPackage || type != SUBS) return response(ITEM_UNAVAILABLE)
        val wanted = skusBundle.getStringArrayList("ITEM_ID_LIST") ?: return response(DEVELOPER_ERROR)
        val details = products.filter { it.id in wanted }.map { product ->
            JSONObject()
                .put("productId", product.id)
                .put("type", SUBS)
                .put("price", "$" + String.format(java.util.Locale.US, "%.2f", product.priceMicros / 1e6))
                .put("price_amount_micros", product.priceMicros)
                .put("price_currency_code", "USD")
                .put("title", "${product.title} subscription")
                .put("description", "${product.title} access to every video")
                .put("subscriptionPeriod", product.period)
                .apply { product.trial?.let { put("freeTrialPeriod", it) } }
                .toString()
        }
        return response(OK).apply { putStringArrayList("DETAILS_LIST", ArrayList(details)) }
    }

    override fun getPurchases(apiVersion: Int, packageName: String, type: String, continuationToken: String?): Bundle {
        // Ignores the continuation token and returns every purchase at once, where Play can page
        // results.
        val held = purchases.filter { it.getString("packageName") == packageName && type == SUBS }
        return response(OK).apply {
            putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ArrayList(held.map { it.getString("productId") }))
            putStringArrayList("INAPP_PURCHASE_DATA_LIST", ArrayList(held.map { it.toString() }))
            // Signatures are empty strings here, while Play signs each purchase's data.
            putStringArrayList("INAPP_DATA_SIGNATURE_LIST", ArrayList(held.map { "" }))
        }
    }

    override fun getBuyIntent(apiVersion: Int, packageName: String, sku: String, type: String, developerPayload: String?): Bundle = when {
        packageName != sellerPackage || products.none { it.id == sku } -> response(ITEM_UNAVAILABLE)
        purchases.any { it.getString("productId") == sku } -> response(ITEM_ALREADY_OWNED)
        else -> response(BILLING_UNAVAILABLE)
    }

    private fun response(code: Int) = Bundle().apply { putInt("RESPONSE_CODE", code) }

    companion object {
        const val OK = 0
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ITEM_ALREADY_OWNED = 7
        private const val SUBS = "subs"
    }
}
