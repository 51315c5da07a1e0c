package tv.vhx.api.analytics

import android.os.Looper
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.sentry.core.Sentry
import io.sentry.core.protocol.User
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.VHXApplication

/**
 * The application's start runs AnalyticsClient.initLibraries(). Platform events go to a
 * MockWebServer on 127.0.0.1 (the API server stand-in has not landed with this work).
 */
@RunWith(RobolectricTestRunner::class)
class AnalyticsClientTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        VHXApplication.preferences.baseUrl = server.url("/").toString()
        awaitDeviceId()
    }

    /** The next test's app start is a new process for the app: AnalyticsClient starts empty. */
    @After
    fun tearDown() {
        server.shutdown()
        AnalyticsClient.analyticsIntegrations.clear()
    }

    private fun awaitDeviceId() {
        val end = System.currentTimeMillis() + 10_000
        while (!AnalyticsClient.isDeviceIdInitialized && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** The events still queued (Room is read off the main thread). */
    private fun queued() = Executors.newSingleThreadExecutor()
        .submit(Callable { VHXApplication.database.analyticsPlatformEvents().oldest(100) }).get()

    @Test
    fun applicationStartSetsUpIntegrationsDeviceIdAndCrashReporting() {
        val integrations = AnalyticsClient.analyticsIntegrations.map { it::class }
        assertTrue(OTTAnalyticsIntegration::class in integrations)
        assertTrue(FirebaseAnalyticsIntegration::class in integrations)
        assertTrue(AnalyticsClient.isDeviceIdInitialized)
        assertTrue(AnalyticsClient.deviceId.isNotEmpty())
        assertFalse(FirebaseApp.getApps(VHXApplication.context).isEmpty())
        assertNotNull(FirebaseCrashlytics.getInstance())
        assertTrue(Sentry.isEnabled())
    }

    @Test
    fun platformEventsAreQueuedUntilTheServerTakesThemAndRepeatedScreensAreDropped() {
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse())
        VHXApplication.preferences.userId = "user-42"

        AnalyticsClient.sendScreenEvent(Screen.SEARCH)
        AnalyticsClient.sendScreenEvent(Screen.SEARCH)
        val refused = server.takeRequest(10, TimeUnit.SECONDS)!!
        assertEquals(OTTAnalyticsIntegration.PLATFORM_EVENTS_PATH, refused.path)
        val first = refused.body.readUtf8()
        assertTrue(first, first.contains("\"name\":\"screen\"") && first.contains("\"screen\":\"search\""))
        assertTrue(first.contains("\"user_id\":\"user-42\"") && first.contains(AnalyticsClient.deviceId))
        assertEquals(1, queued().size)

        AnalyticsClient.sendEvent(PlatformEventType.SIGN_IN, Screen.LOGIN)
        val taken = server.takeRequest(10, TimeUnit.SECONDS)!!.body.readUtf8()
        assertEquals(1, Regex("\"screen\":\"search\"").findAll(taken).count())
        assertTrue(taken, taken.contains("\"name\":\"sign_in\""))
        val end = System.currentTimeMillis() + 5_000
        while (queued().isNotEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(queued().isEmpty())
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun identifyAndResetCarryTheUser() {
        VHXApplication.preferences.userId = "user-7"
        AnalyticsClient.identify()
        assertEquals("user-7", sentryUser()?.id)

        AnalyticsClient.reset()
        assertNull(sentryUser())
    }

    private fun sentryUser(): User? {
        var user: User? = null
        Sentry.configureScope { user = it.user }
        return user
    }
}
