package tv.vhx.inapp

/** A subscription plan offered by the store: its SKU, price and texts. */
data class Subscription(
    val id: String,
    val price: String?,
    val title: String?,
    val description: String?,
    val freeTrialPeriod: String?,
    val priceAmountMicros: Long
)
