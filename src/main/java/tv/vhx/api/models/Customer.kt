package tv.vhx.api.models

import com.google.gson.annotations.SerializedName
import java.util.Date

/** The signed-in customer and their subscriptions. */
class Customer(
    val id: Long,
    val name: String?,
    val email: String?,
    val subscriptions: List<Subscription>? = null
) {
    class Subscription(
        @SerializedName("product_id") val productId: Long,
        val status: String?,
        @SerializedName("expires_at") val expiresAt: Date?
    )

    /** True while an active subscription to the product hasn't passed its expiry. */
    fun hasSubscriptionFor(productId: Long): Boolean = subscriptions.orEmpty().any {
        /**
         * A null expiry never expires. The status must be exactly "active", since the comparison
         * is case-sensitive.
         */
        it.productId == productId && it.status == "active" && (it.expiresAt == null || it.expiresAt.after(Date()))
    }
}
