/*
 * Receives Amazon in-app purchasing callbacks and turns each one into a
 * SubscriptionHandler.RequestResult. Active subscription receipts go to purchasesLiveData, and the
 * product listing goes to subscriptionsLiveData, with the monthly and yearly prices also copied
 * onto AmazonSubscriptionHandler. Purchase outcomes go to purchaseResultLiveData. Every result is
 * sent with postValue, which LiveData accepts from any thread.
 */
package tv.vhx.inapp

import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.ProductType
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.UserDataResponse

import java.util.Date

import tv.vhx.util.Branded

class AmazonPurchasingListener: PurchasingListener {
    /**
     * Ignored; purchase updates bring their own user data.
     */
    override fun onUserDataResponse(userDataResponse: UserDataResponse?) {
    }

    override fun onPurchaseUpdatesResponse(purchaseUpdatesResponse: PurchaseUpdatesResponse?) {
        purchaseUpdatesResponse?.let { response ->
            val userData = response.userData
            // With no user data nothing is posted, so observers receive no result at all.
            if (userData != null) {
                val receipts = response.receipts
                // Keeps subscriptions whose cancelDate is null or not yet past, newest purchase
                // first; a receipt cancelled yesterday is dropped, while one cancelled tomorrow
                // stays.
                val purchaseData = receipts
                        ?.filter { (it.productType == ProductType.SUBSCRIPTION) && it.cancelDate?.before(Date()) != true }
                        ?.sortedByDescending { it.purchaseDate }
                        ?.map {
                            it.toPurchaseData(userData)
                        }

                // Null only when receipts is null; an empty receipt list still posts Completed
                // with an empty list.
                if (purchaseData == null) {
                    SubscriptionHandler.purchasesLiveData.postValue(SubscriptionHandler.RequestResult.Failed())
                } else {
                    SubscriptionHandler.purchasesLiveData.postValue(SubscriptionHandler.RequestResult.Completed(purchaseData))
                }
            }
        }
    }

    override fun onProductDataResponse(productDataResponse: ProductDataResponse?) {
        val subscriptions: List<Subscription>? = productDataResponse?.productData?.values?.map { product ->
            when (product.sku) {
                Branded.monthlySubscriptionId -> {
                    AmazonSubscriptionHandler.monthlyPrice = product.price
                }
                Branded.yearlySubscriptionId -> {
                    AmazonSubscriptionHandler.yearlyPrice = product.price
                }
            }
            // The last two fields are always null and -1 for Amazon products.
            Subscription(product.sku,
                         product.price,
                         product.title,
                         product.description,
                         null,
                         -1)
        }

        // Null when the response or its productData is null; an empty map posts Completed with an
        // empty list.
        if (subscriptions == null) {
            SubscriptionHandler.subscriptionsLiveData.postValue(SubscriptionHandler.RequestResult.Failed())
        } else {
            SubscriptionHandler.subscriptionsLiveData.postValue(SubscriptionHandler.RequestResult.Completed(subscriptions))
        }
    }

    override fun onPurchaseResponse(purchaseResponse: PurchaseResponse?) {
        try {
            // ALREADY_PURCHASED counts as success; a null response yields Completed(false), not
            // Failed.
            val success = purchaseResponse?.requestStatus == PurchaseResponse.RequestStatus.SUCCESSFUL ||
                    purchaseResponse?.requestStatus == PurchaseResponse.RequestStatus.ALREADY_PURCHASED
            SubscriptionHandler.purchaseResultLiveData.postValue(SubscriptionHandler.RequestResult.Completed(success))
        } catch (e: Exception) {
            SubscriptionHandler.purchaseResultLiveData.postValue(SubscriptionHandler.RequestResult.Failed())
        }
    }

}
