/*
 * Builds and queries the user's purchases. The purchase list is wrapped as one locally built
 * collection, and the purchase count becomes a yes/no flag. Expired stored purchases are removed
 * off the main thread. The last fetched purchase items are kept in memory for membership checks.
 */
package tv.vhx.tvod

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient.PurchaseApiClient
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionWithItems
import tv.vhx.api.models.item.Item

object PurchaseManager {

    /**
     * Id given to the locally built purchases collection.
     */
    const val PURCHASE_COLLECTION_FAKE_ID = -3L

    fun getPurchasesCollection() : Single<CollectionWithItems> {
        return PurchaseApiClient.getPurchases().map { purchases ->
            Collection(
                id = PURCHASE_COLLECTION_FAKE_ID,
                name = VHXApplication.getString(R.string.library_tabs_purchases_title_text),
                itemsCount = purchases.size,
                itemsCountOffline = purchases.size
            ).let{
                collection ->
                    CollectionWithItems(collection, ItemListPage(total = purchases.size, perPage = purchases.size, items = purchases))
            }
        }
    }

    fun deleteExpiredPurchases() : Completable {
        return Completable.fromAction {
            // Expired containers are deleted before the expired purchases, both on the io
            // scheduler once subscribed.
            PurchaseStore.deletePurchaseContainerExpired()
            PurchaseStore.deleteExpiredPurchases()
        }.subscribeOn(Schedulers.io())
    }

    fun hasPurchases() : Single<Boolean> {
        return PurchaseApiClient.purchasesCount.map { it > 0 }
    }

    /**
     * Null until a caller sets it; while it is null, every lookup below answers false.
     */
    var lastPurchaseItemsFetch : List<Item>? = null

    fun isInLastPurchaseItems(itemId: Long) : Boolean {
        return lastPurchaseItemsFetch?.any { it.id == itemId } ?: false
    }

    fun isInLastPurchaseItems(item: Item?) : Boolean {
        return item?.let { isInLastPurchaseItems(item.id) } ?: false
    }
}
