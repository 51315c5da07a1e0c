package tv.vhx.api.models

import com.google.gson.annotations.SerializedName
import java.util.Date

/** A customer as the API describes one: who it is and its subscriptions to products. */
class Customer(
    val id: Long = 0,
    val name: String? = null,
    val email: String? = null,
    val subscriptions: List<Subscription>? = null
) {
    class Subscription(
        @SerializedName("product_id") val productId: Long = 0,
        val status: String? = null,
        @SerializedName("expires_at") val expiresAt: Date? = null
    )

    /** True while the customer holds an active, unexpired subscription to the product. */
    fun hasSubscriptionFor(productId: Long): Boolean = subscriptions.orEmpty().any {
        it.productId == productId && it.status == "active" && it.expiresAt?.after(Date()) != false
    }
}
