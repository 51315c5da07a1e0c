/*
 * Checks the text Purchase appends for a rental's remaining time or expiry, when a purchase counts
 * as expired, and the format of Video.formattedDuration. Every time is relative to
 * System.currentTimeMillis(), which the now getter reads again at each use.
 */
package tv.vhx.api.models

import android.text.style.ForegroundColorSpan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.video.Duration
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.formattedDuration
import java.util.Date
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PurchaseAndVideoTextTest {

    private val now get() = System.currentTimeMillis()

    @Test
    fun purchaseExpirationAndVideoDuration() {
        // 125 minutes plus 30 seconds: the extra half minute keeps the reading at "2 hours 5
        // minutes" even though a little time passes before appendExpirationDateTo runs.
        val inTwoHours = Purchase(purchaseType = "rental", expiresAt = Date(now + TimeUnit.MINUTES.toMillis(125) + 30_000))
        assertEquals("2 videos • Available for 2 hours 5 minutes", inTwoHours.appendExpirationDateTo("2 videos").toString())
        assertFalse(inTwoHours.isExpired())

        val expired = Purchase(purchaseType = "rental", expiresAt = Date(now - 1000))
        val text = expired.appendExpirationDateTo(null)
        assertEquals("Expired", text.toString())
        // The "Expired" text carries exactly one ForegroundColorSpan.
        assertEquals(1, text.getSpans(0, text.length, ForegroundColorSpan::class.java).size)
        assertTrue(expired.isExpired())

        // 3725 seconds is 1 h 2 min 5 s; under an hour the hours part is dropped, so 125 s reads
        // 02:05.
        assertEquals("01:02:05", Video().apply { duration = Duration(3725) }.formattedDuration)
        assertEquals("02:05", Video().apply { duration = Duration(125) }.formattedDuration)
    }

    @Test
    fun onlyRentalsExpireAndWithoutDateTheLastSyncCounts() {
        // A purchase that is not a rental never expires, even with an expiresAt in the past.
        assertFalse(Purchase(purchaseType = "purchase", expiresAt = Date(now - 1000)).isExpired())
        // A rental with no expiresAt is judged by lastApiSync: a sync four days ago counts as
        // expired, one two days ago does not.
        val synced = { days: Long -> Purchase(purchaseType = "rental", lastApiSync = Date(now - TimeUnit.DAYS.toMillis(days))) }
        assertTrue(synced(4).isExpired())
        assertFalse(synced(2).isExpired())
        // A default Purchase appends nothing to a null prefix.
        assertEquals("", Purchase().appendExpirationDateTo(null).toString())
    }
}
