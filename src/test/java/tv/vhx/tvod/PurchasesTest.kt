/*
 * Checks PurchaseManager and PurchaseApiClient for a signed-in user holding one package and one
 * lapsed rental, against a local API server. It covers the purchases collection's count and names,
 * the items of each purchase, and the permission granted for a video of the purchase last loaded.
 * Deleting expired purchases must then remove the rental and its stored items while keeping the
 * other purchase's.
 */
package tv.vhx.tvod

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient.PurchaseApiClient
import tv.vhx.api.client.local.offMain
import tv.vhx.api.models.video.Video
import tv.vhx.permission.PermissionManager
import tv.vhx.signIn
import tv.vhx.startApiServer

@RunWith(RobolectricTestRunner::class)
class PurchasesTest {

    @Test
    fun listsCountsAndDropsExpiredRentals() {
        val server = startApiServer()
        signIn("ada@example.com", "harbour1")

        // A package bought for good and a two-day rental from three days ago.
        val purchases = PurchaseManager.getPurchasesCollection().blockingGet()
        // The collection reports two items in all, matching the two names listed below.
        assertEquals(2, purchases.collection.itemsCount)
        assertEquals(listOf("Director's Cut", "Season 2 Rental"), purchases.items.items.map { it.name })
        assertEquals(2, PurchaseApiClient.purchasesCount.blockingGet())
        assertTrue(PurchaseManager.hasPurchases().blockingGet())
        assertEquals("rental", PurchaseApiClient.getPurchase(31).blockingGet().purchaseType)

        assertEquals(listOf(103L), PurchaseApiClient.items(31, 1).blockingGet().items.map { it.id })
        assertEquals(listOf(108L, 105L), PurchaseApiClient.items(30, 1).blockingGet().items.map { it.id })
        // The last items request was for purchase 30, whose items include 108.
        assertTrue(PurchaseManager.isInLastPurchaseItems(108))
        // Ada's subscription aside, a video of the purchase just opened may be watched.
        VHXApplication.preferences.customer = null
        assertTrue(PermissionManager.hasPermission(Video().apply { id = 105 }))

        // Removal leaves one purchase, and the stored items are checked per purchase below.
        PurchaseManager.deleteExpiredPurchases().blockingAwait()
        assertEquals(1, PurchaseApiClient.getPurchasesCount().blockingGet())
        val items = VHXApplication.database.purchaseItems()
        offMain {
            // Both stored items of purchase 30 remain, while rental 31 keeps none.
            assertEquals(0, items.getForPurchase(31).blockingGet().size)
            assertEquals(2, items.getForPurchase(30).blockingGet().size)
        }
        server.shutdown()
    }
}
