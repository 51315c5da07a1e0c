/*
 * Room access to the cached links between purchases and their items, each item marked as video or
 * collection.
 */
package tv.vhx.api.client.local.purchase

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Single
import tv.vhx.api.models.purchase.PurchaseItem

@Dao
interface PurchaseItemDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveItems(vararg items: PurchaseItem)

    @Query("DELETE FROM purchase_items")
    fun deleteAll()

    @Query("SELECT * FROM purchase_items WHERE purchase_id = :purchaseId")
    fun getForPurchase(purchaseId: Long): Single<List<PurchaseItem>>

    /**
     * The Single fails when no row has the item id. When several rows match, Room returns the
     * first.
     */
    @Query("SELECT * FROM purchase_items WHERE item_id = :itemId")
    fun getForItem(itemId: Long): Single<PurchaseItem>
}
