package tv.vhx.tvod

import tv.vhx.VHXApplication

/** The purchases kept in the Room cache. Blocking: call off the main thread. */
object PurchaseStore {

    /**
     * Each result is checked again with isExpired. blockingGet blocks until the query finishes.
     */
    private fun expiredRentalIds() = VHXApplication.database.purchases().getExpiredPurchases().blockingGet()
        .filter { it.isExpired() }.map { it.id }

    /** Removes the items (the contents) of expired rentals. */
    fun deletePurchaseContainerExpired() {
        val database = VHXApplication.database.openHelper.writableDatabase
        // Run this before deleteExpiredPurchases: the ids come from the purchases table, so once
        // the rentals are gone their items can't be found.
        expiredRentalIds().forEach { database.execSQL("DELETE FROM purchase_items WHERE purchase_id = ?", arrayOf<Any>(it)) }
    }

    /** Removes the expired rentals themselves. */
    fun deleteExpiredPurchases() {
        expiredRentalIds().forEach { VHXApplication.database.purchases().delete(it) }
    }
}
