/*
 * Room access to cached purchases, with dates kept as epoch milliseconds through
 * DateTypeConverter. PurchaseApiClient replaces every row after a full fetch, and
 * clearOfflineContent empties the table.
 */
package tv.vhx.api.client.local.purchase

import androidx.paging.DataSource
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.TypeConverters
import androidx.room.Update
import io.reactivex.Flowable
import io.reactivex.Single
import tv.vhx.api.models.DateTypeConverter
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.purchase.PurchaseInfo
import java.util.Date

@Dao
@TypeConverters(DateTypeConverter::class)
interface PurchaseDao {
    /**
     * With ABORT, inserting an id that is already stored fails with a constraint error instead of
     * overwriting it. This is why getPurchases deletes all rows first, inside the same
     * transaction.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun save(purchase: Purchase): Long

    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun save(vararg purchases: Purchase): LongArray

    @Delete
    fun delete(purchase: Purchase)

    @Update
    fun update(purchase: Purchase): Int

    @Update
    fun update(vararg purchases: Purchase): Int

    /**
     * Changes only the expiry column. A null date clears it, so the row then falls under the
     * lastApiSync rule of getExpiredPurchases.
     */
    @Query("UPDATE purchases SET expiresAt = :expirationDate WHERE id = :purchaseId")
    fun updateExpirationDate(purchaseId: Long, expirationDate: Date?)

    @Query("DELETE FROM purchases WHERE id = :purchaseId")
    fun delete(purchaseId: Long)

    @Query("DELETE FROM purchases")
    fun deleteAll()

    @Query("SELECT * FROM purchases WHERE id = :purchaseId")
    fun get(purchaseId: Long): Single<Purchase>

    @Query("SELECT * FROM purchases")
    fun getAll(): Single<List<Purchase>>

    @Query("SELECT * FROM purchases")
    fun getAllAsFlowable(): Flowable<List<Purchase>>

    @Query("SELECT * FROM purchases")
    fun getPurchasesDataSource(): DataSource.Factory<Int, Purchase>

    /**
     * A purchase has expired once the current time in milliseconds passes expiresAt. Without an
     * expiresAt, it expires when more than expiresInDays have gone by since lastApiSync; for
     * example, 3 days is 259200000 ms.
     */
    @Query("""
        SELECT * FROM purchases
        WHERE strftime('%s','now') * 1000 > expiresAt
        OR (expiresAt IS NULL AND strftime('%s','now') * 1000 - lastApiSync > expiresInDays * 86400000)
    """)
    fun getExpiredPurchases(): Single<List<Purchase>>

    @Transaction
    @Query("SELECT * FROM purchases WHERE id = :purchaseId")
    fun getInfo(purchaseId: Long): Single<PurchaseInfo>

    @Query("SELECT COUNT(*) FROM purchases")
    fun count(): Single<Int>
}
