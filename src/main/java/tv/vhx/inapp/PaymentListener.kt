package tv.vhx.inapp

/** Told how one store purchase ended. */
interface PaymentListener {
    fun paymentSuccessful(purchaseData: PurchaseData)
    fun paymentCanceled()
    fun paymentFailed()
}
