/*
 * Feeds push messages to VHXFirebaseMessagingService and reads the posted notifications from the
 * shadow NotificationManager, checking which activity and video each content intent opens on a
 * phone and on an sw720dp tablet. Messages are built as the Bundle that Firebase delivers, with
 * the notification keys only when a title is given. A separate test sends a new registration token
 * through RegistrationTokenSuccessListener and checks that the API server receives it together
 * with the product and user ids.
 */
package tv.vhx.firebase

import android.app.NotificationManager
import android.content.Context
import androidx.core.os.bundleOf
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.vhx.VHXApplication
import tv.vhx.home.HomeActivity
import tv.vhx.idleMainUntil
import tv.vhx.startApiServer
import tv.vhx.tablet.HomeTabletActivity
import tv.vhx.util.Branded

@RunWith(RobolectricTestRunner::class)
class VHXFirebaseMessagingServiceTest {

    /**
     * A getter, so each read sees the notifications posted so far.
     */
    private val notifications
        get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /** A push message as Firebase hands it over: a notification part (gcm.n.*) when [title] is given, and [data]. */
    private fun receive(title: String?, vararg data: Pair<String, String>) {
        // Without a title no gcm.n.* keys are added, which makes the message data-only.
        val notification = title?.let { arrayOf("gcm.n.e" to "1", "gcm.n.title" to it, "gcm.n.body" to "Out now") }.orEmpty()
        // Each call sets up a new service instance.
        Robolectric.setupService(VHXFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage(bundleOf(*notification, *data)))
    }

    private fun openedActivity(): Pair<String?, Long> =
        shadowOf(notifications.single().contentIntent).savedIntent.let { it.component?.className to it.getLongExtra(HomeActivity.LAUNCH_VIDEO_EXTRA, -1) }

    @Test
    fun aNotificationOpensHomeWithTheVideoAndADataOnlyMessageShowsNone() {
        receive(null, "video" to "102")
        // A data-only message posts no notification.
        assertTrue(notifications.isEmpty())

        receive("New episode", "video" to "102")
        // The video data "102" arrives as the long extra 102.
        assertEquals(HomeActivity::class.java.name to 102L, openedActivity())
    }

    @Test
    @Config(qualifiers = "sw720dp")
    fun onATabletTheNotificationOpensTheTabletHome() {
        // Under the sw720dp qualifier the same message must open HomeTabletActivity.
        receive("New episode", "video" to "102")
        assertEquals(HomeTabletActivity::class.java.name to 102L, openedActivity())
    }

    /** Instance ID's answer with a new token: it goes to the push service (its stand-in here) with the product and user. */
    @Test
    fun aNewTokenIsRegisteredWithThePushService() {
        val server = startApiServer()
        try {
            // Stored before onSuccess, since the user id is expected in the registration.
            VHXApplication.preferences.userId = "user-42"
            RegistrationTokenSuccessListener.onSuccess(object : InstanceIdResult {
                override fun getId() = "instance-1"
                override fun getToken() = "token-1"
            })
            // The registration arrives asynchronously, so the test waits for it.
            idleMainUntil { server.pushTokens.isNotEmpty() }
            // Exactly one registration, carrying the token, Branded.id as a string, and the stored
            // user id.
            assertEquals(mapOf("device_token" to "token-1", "product_id" to Branded.id.toString(), "user_id" to "user-42"), server.pushTokens.single())
        } finally {
            // In finally, so the server stops even when an assertion fails.
            server.shutdown()
        }
    }
}
