/*
 * Tests VimeoOttDatabase creation and its purchase DAOs. It covers the file name saved in
 * preferences, reopening by that name, and saving, querying and deleting purchases, their items
 * and the linked videos. Every DAO call runs through offMain, because Room refuses the main
 * thread. A second test places a legacy vhx.db first and checks that create still uses its own
 * file.
 */
package tv.vhx.api.client.local

import android.database.sqlite.SQLiteDatabase
import androidx.room.EmptyResultSetException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.VHXApplication
import tv.vhx.api.models.Thumbnail
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.purchase.PurchaseItem
import tv.vhx.api.models.video.Video
import java.util.Date
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** Room refuses the main thread, so the calls run on another one. */
fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable(block)).get()

@RunWith(RobolectricTestRunner::class)
class VimeoOttDatabaseTest {

    @Test
    fun createsTheDatabaseAndKeepsPurchases() {
        // create records the file name it uses in preferences.databaseName.
        val db = VimeoOttDatabase.create()
        assertEquals("vimeo-ott.db", VHXApplication.preferences.databaseName)

        val now = System.currentTimeMillis()
        // This rental has already expired, as expiresAt is one second in the past.
        val rental = Purchase(id = 1, name = "Rental", purchaseType = "rental", expiresAt = Date(now - 1000))
        // This rental has no expiresAt, but it was last synced 4 days ago with 3 days to run, so 4
        // > 3 makes it count as expired too.
        val oldRental = Purchase(id = 2, name = "Old", purchaseType = "rental",
            lastApiSync = Date(now - TimeUnit.DAYS.toMillis(4)), expiresInDays = 3)
        // The pack expires a minute from now, so getExpiredPurchases leaves it out.
        val pack = Purchase(id = 3, name = "Pack", videosCount = 2, expiresAt = Date(now + 60_000),
            thumbnail = Thumbnail("s", "m", "l", null, null))
        offMain {
            db.purchases().save(rental, oldRental, pack)
            db.videos().save(Video().apply { id = 3; name = "Trailer"; isFree = true })
            db.purchaseItems().saveItems(PurchaseItem(3, 10, "video"), PurchaseItem(3, 11, "video"))
        }
        // Closing before reopening shows that the data lives in the file, not in this instance.
        db.close()

        // A second start opens the same file by its saved name.
        val reopened = VimeoOttDatabase.create()
        // Only one .db file exists, so the reopen did not create a second one.
        assertEquals(listOf("vimeo-ott.db"), VHXApplication.context.databaseList().filter { it.endsWith(".db") })
        val purchases = reopened.purchases()
        offMain {
            assertEquals(3, purchases.count().blockingGet())
            assertEquals("l", purchases.get(3).blockingGet().thumbnail?.large)
            // The expired list holds purchases 1 and 2; sorting makes the check independent of
            // query order.
            assertEquals(listOf(1L, 2L), purchases.getExpiredPurchases().blockingGet().map { it.id }.sorted())

            // getInfo(3) returns the purchase together with its videos, here the single saved
            // video, Trailer.
            val info = purchases.getInfo(3).blockingGet()
            assertEquals("Pack", info.purchase?.name)
            assertEquals(listOf("Trailer"), info.videos.map { it.name })
            assertTrue(info.videos[0].isFree)

            assertEquals(listOf(10L, 11L), reopened.purchaseItems().getForPurchase(3).blockingGet().map { it.itemId })
            // getForItem goes the other way, from an item to the purchase it belongs to.
            assertEquals(3L, reopened.purchaseItems().getForItem(11).blockingGet().purchaseId)

            purchases.delete(1)
            assertEquals(2, purchases.count().blockingGet())
            purchases.deleteAll()
            reopened.purchaseItems().deleteAll()
            assertEquals(0, purchases.count().blockingGet())
            // Once the table is emptied, the single-row query fails with Room's
            // EmptyResultSetException instead of returning null.
            val missing = try { reopened.purchaseItems().getForItem(11).blockingGet(); null } catch (e: Exception) { e }
            assertTrue(missing is EmptyResultSetException)
        }
    }

    @Test
    fun aLegacyVhxDatabaseAtTheFirstStartIsNotRoomsFile() {
        // The legacy ActiveAndroid vhx.db (LegacyDatabaseMigration reads it), at a version Room's migrations start from.
        SQLiteDatabase.openOrCreateDatabase(VHXApplication.context.getDatabasePath("vhx.db"), null).apply { version = 3; close() }
        val db = VimeoOttDatabase.create()
        assertEquals("vimeo-ott.db", VHXApplication.preferences.databaseName)
        // The Room database is new and empty, so no purchase has been read from the legacy file.
        assertEquals(0, offMain { db.purchases().count().blockingGet() })
    }
}
