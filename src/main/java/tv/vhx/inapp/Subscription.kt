package tv.vhx.inapp

import com.google.gson.annotations.SerializedName

/**
 * A store subscription product: Google Play's SKU details JSON (read with Gson) or an Amazon
 * product. priceAmountMicros is -1 when the store gives no amount.
 */
data class Subscription(
    @SerializedName("productId")
    val id: String,
    @SerializedName("price")
    val price: String?,
    @SerializedName("title")
    val title: String?,
    @SerializedName("description")
    val description: String?,
    /** ISO 8601 period such as "P7D"; null without a free trial. */
    @SerializedName("freeTrialPeriod")
    val trialPeriod: String?,
    @SerializedName("price_amount_micros")
    val priceAmountMicros: Long
)
