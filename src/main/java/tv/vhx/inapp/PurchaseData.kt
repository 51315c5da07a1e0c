/*
 * Holds one store purchase, either filled by Gson from the billing service's purchase JSON or
 * built from an Amazon receipt. Its ordering puts the preferred purchase first in a sorted list.
 */
package tv.vhx.inapp

import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.UserData
import com.google.gson.annotations.SerializedName

import tv.vhx.api.models.JSONModel
import tv.vhx.util.Branded

/**
 * Represents purchase data sent back from the store.
 */
data class PurchaseData(
    @SerializedName("packageName")
    var packageName: String = "",
    @SerializedName("productId")
    var productId: String = "",
    @SerializedName("purchaseTime")
    var purchaseTime: Long = 0,
    @SerializedName("paymentState")
    var paymentState: Int = 0,
    @SerializedName("developerPayload")
    var developerPayload: String = "",
    @SerializedName("purchaseToken")
    var purchaseToken: String = "",
    @SerializedName("autoRenewing")
    var autoRenewing: Boolean = false,
    var amazonUserId: String?,
    var amazonMarketPlace: String?
) : JSONModel(),
    Comparable<PurchaseData> {

    override fun toString(): String {
        return "Id : $productId Purchase time: $purchaseTime Auto-renew: $autoRenewing"
    }

    /** Auto-renewing purchases first, then the most recent first. */
    override fun compareTo(other: PurchaseData): Int {
        // The receiver is passed second, so each comparison is reversed: A.compareTo(B), with only
        // A auto-renewing, compares B's false with A's true, returns a negative value and sorts A
        // first; equal flags fall through to purchaseTime in the same way.
        return compareValuesBy(other, this, { it.autoRenewing }, { it.purchaseTime })
    }
}

/**
 * Fields not passed keep their defaults, so paymentState is 0 and developerPayload is empty.
 */
fun Receipt.toPurchaseData(userData: UserData): PurchaseData = PurchaseData(
    packageName = Branded.appPackage,
    productId = sku,
    purchaseTime = purchaseDate.time,
    purchaseToken = receiptId,
    autoRenewing = !isCanceled,
    amazonUserId = userData.userId,
    amazonMarketPlace = userData.marketplace
)
