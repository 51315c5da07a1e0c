@file:JvmName("PurchaseDataKt")

package tv.vhx.inapp

import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.UserData

import tv.vhx.util.Branded

fun Receipt.toPurchaseData(userData: UserData): PurchaseData = PurchaseData(
    packageName = Branded.appPackage,
    productId = sku,
    purchaseTime = purchaseDate.time,
    purchaseToken = receiptId,
    autoRenewing = !isCanceled,
    amazonUserId = userData.userId,
    amazonMarketPlace = userData.marketplace
)
