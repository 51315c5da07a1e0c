/*
 * Checks string extensions (an email check in its three call forms, and removal of the http
 * scheme), ReadableRelativeTimeSpan's wording at minute precision, and observeOnce on LiveData.
 * The observeOnce test uses its own LifecycleOwner held at RESUMED, so LiveData delivers each
 * value at once.
 */
package tv.vhx.extension

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.MutableLiveData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.util.download.observeOnce
import tv.vhx.util.time.ReadableRelativeTimeSpan
import tv.vhx.util.time.ReadableRelativeTimeSpan.TimeSpanUnit.MINUTES
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {

    @Test
    fun emailCheckAcceptsAddressesOnly() {
        assertTrue("ann@example.com".isEmail())
        assertTrue(isEmail("ann.lee+tv@mail.example.org"))
        assertFalse(isEmail("ann@"))
        // The property form works on a nullable String; null is not an email.
        assertFalse((null as String?).isEmail)
        assertFalse("".isEmail())
    }

    @Test
    fun removeHttpDropsOnlyTheScheme() {
        assertEquals("help.example.com/tv", "https://help.example.com/tv".removeHttp())
        // The scheme is matched in any case, but only http and https are dropped; ftp stays.
        assertEquals("help.example.com", "HTTP://help.example.com".removeHttp())
        assertEquals("ftp://x.org", "ftp://x.org".removeHttp())
    }

    @Test
    fun timeSpanReadsDownToMinutesAndSkipsZeroUnits() {
        // 2 days, 5 minutes and 59 seconds: the seconds below minute precision are dropped, not
        // rounded up, and the zero hours are skipped.
        val ms = TimeUnit.DAYS.toMillis(2) + TimeUnit.MINUTES.toMillis(5) + TimeUnit.SECONDS.toMillis(59)
        assertEquals("2 days 5 minutes", ReadableRelativeTimeSpan.fromMilliseconds(ms, MINUTES))
        assertEquals("1 hour", ReadableRelativeTimeSpan.fromMilliseconds(TimeUnit.HOURS.toMillis(1), MINUTES))
        // Under a minute reads "0 minutes" rather than an empty text.
        assertEquals("0 minutes", ReadableRelativeTimeSpan.fromMilliseconds(30_000, MINUTES))
    }

    @Test
    fun observeOnceSkipsNullsAndStopsAfterOneValue() {
        val owner = object : LifecycleOwner {
            // RESUMED makes the observer active, so values reach it without any lifecycle events.
            val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
            override fun getLifecycle(): Lifecycle = registry
        }
        // The starting null value is skipped by observeOnce.
        val data = MutableLiveData<String?>(null)
        val seen = mutableListOf<String?>()
        observeOnce(data, owner) { seen.add(it) }
        data.value = "first"
        data.value = "second"
        assertEquals(listOf("first"), seen)
        // After the first non-null value the observer removes itself.
        assertFalse(data.hasObservers())
    }
}
