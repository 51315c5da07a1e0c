/*
 * Tests AnalyticsClient in the state the application's start leaves it: its integrations, device
 * id and crash reporting, the queueing of platform events in Room until a server accepts them, and
 * the Sentry user. setUp waits for the device id, because initialisation finishes asynchronously.
 * AnalyticsClient is an object, and the database is shared with earlier tests. This test's events
 * are therefore told apart by COLLECTION, and queued keeps only those.
 */
package tv.vhx.api.analytics

import android.os.Looper
import com.google.firebase.FirebaseApp
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.sentry.core.Sentry
import io.sentry.core.protocol.User
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.Callable
import java.util.concurrent.Executors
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
import stubs.api.ApiServer
import tv.vhx.VHXApplication
import tv.vhx.startApiServer

/**
 * AnalyticsClient.initLibraries(), which the application's start runs. Platform events go to the API
 * server stand-in (stubs/api) on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class AnalyticsClientTest {
    /**
     * Only the queueing test starts a server, and tearDown shuts it down when one was set.
     */
    private var server: ApiServer? = null

    /** The application's start (TestVHXApplication, as VHXApplication) has run initLibraries. */
    @Before
    fun setUp() {
        // await gives up after 60 seconds without throwing, and the assertions then report any
        // failure.
        await { AnalyticsClient.isDeviceIdInitialized }
    }

    @After
    fun tearDown() {
        server?.shutdown()
    }

    /** Waits (running the main looper, where Firebase answers) until [done], at most 60 s. */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        // The loop ends when done holds or the minute has passed. Each turn runs the main looper
        // so that callbacks posted there can complete.
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * This test's events still queued (Room is read off the main thread): those of [COLLECTION], as
     * earlier tests' late events share the database and the server here.
     */
    private fun queued() = Executors.newSingleThreadExecutor()
        .submit(Callable { VHXApplication.database.analyticsPlatformEvents().oldest(1000) }).get().filter { it.collectionId == COLLECTION }

    @Test
    fun initLibrariesSetsUpIntegrationsDeviceIdAndCrashReporting() {
        val integrations = AnalyticsClient.analyticsIntegrations.map { it::class }
        // Exactly these two integrations are set up, in this order.
        assertEquals(listOf(OTTAnalyticsIntegration::class, FirebaseAnalyticsIntegration::class), integrations)
        assertTrue(AnalyticsClient.isDeviceIdInitialized)
        assertTrue(AnalyticsClient.deviceId.isNotEmpty())
        assertFalse(FirebaseApp.getApps(VHXApplication.context).isEmpty())
        assertNotNull(FirebaseCrashlytics.getInstance())
        assertTrue(Sentry.isEnabled())
    }

    @Test
    fun platformEventsAreQueuedUntilTheServerTakesThemAndRepeatedScreensAreDropped() {
        // A free local port is bound and then closed at once, so the base URL points where nothing
        // listens and event sends fail.
        VHXApplication.preferences.baseUrl = "http://127.0.0.1:${ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }}/"
        VHXApplication.preferences.userId = "user-42"

        // AnalyticsClient (an object) keeps the last screen across tests: one no other test sends.
        AnalyticsClient.sendScreenEvent(Screen.SEARCH, collectionId = COLLECTION)
        // The second identical screen event is expected to be dropped, leaving a single queued
        // search row.
        AnalyticsClient.sendScreenEvent(Screen.SEARCH, collectionId = COLLECTION)
        await { queued().isNotEmpty() }
        assertEquals(listOf("search"), queued().map { it.screen })

        // Starting the server also points the base URL at it, so the queued event can now be
        // delivered.
        server = startApiServer()
        AnalyticsClient.sendEvent(PlatformEventType.SIGN_IN, Screen.LOGIN, COLLECTION)
        // The recorded events hold collection_id as a Double, so COLLECTION is compared in that
        // form.
        fun taken() = server!!.analyticsEvents.filter { it["collection_id"] == COLLECTION.toDouble() }
        // The wait ends once both the queued screen event and the sign-in event have reached the
        // server and none of this test's events remain queued.
        await { taken().size == 2 && queued().isEmpty() }
        val taken = taken()
        // The queued screen event reaches the server ahead of the sign-in event that was sent
        // after the server started.
        assertEquals(listOf("screen", "sign_in"), taken.map { it["name"] })
        assertEquals(listOf("search", "login"), taken.map { it["screen"] })
        // Every event carries the user id set above, this device's id and the platform kind.
        assertTrue(taken.all { it["user_id"] == "user-42" && it["device_id"] == AnalyticsClient.deviceId && it["kind"] == "platform" })
    }

    @Test
    fun identifyAndResetCarryTheUser() {
        VHXApplication.preferences.userId = "user-7"
        AnalyticsClient.identify()
        // identify passes the stored userId to Sentry's scope.
        assertEquals("user-7", sentryUser()?.id)

        AnalyticsClient.reset()
        // reset clears the Sentry user again.
        assertNull(sentryUser())
    }

    private fun sentryUser(): User? {
        var user: User? = null
        Sentry.configureScope { user = it.user }
        return user
    }

    private companion object {
        const val COLLECTION = 4242L
    }
}
