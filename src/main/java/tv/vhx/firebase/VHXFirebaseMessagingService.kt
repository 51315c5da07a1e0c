/*
 * Receives Firebase Cloud Messaging events and turns notification messages into system
 * notifications that open the home screen. Numeric "video" and "collection" data values are copied
 * into intent extras so the home activity can open that content. Tapping the notification launches
 * the tablet or phone home activity, depending on the device type. A new token triggers
 * sendRegistrationTokenToBackend, which does nothing if the user has turned notifications off.
 */
package tv.vhx.firebase

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.debugLog
import tv.vhx.home.HomeActivity
import tv.vhx.tablet.HomeTabletActivity
import tv.vhx.util.Branded
import tv.vhx.util.Device

class VHXFirebaseMessagingService : FirebaseMessagingService() {

    companion object {

        fun sendRegistrationTokenToBackend() {
            if (!VHXApplication.preferences.receiveNotifications) {
                return
            }
            try {
                val firebaseInstanceId = FirebaseInstanceId.getInstance()
                // The token is fetched asynchronously, and RegistrationTokenSuccessListener sends
                // it once it is available.
                firebaseInstanceId.instanceId.addOnSuccessListener(RegistrationTokenSuccessListener)
            } catch (e: IllegalStateException) {
                // Firebase is not available; the token is not sent
            }
        }
    }

    override fun onNewToken(newToken: String) {
        super.onNewToken(newToken)
        VHXFirebaseMessagingService.sendRegistrationTokenToBackend()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        debugLog("From: " + remoteMessage.from)

        val intentData = Bundle()

        if (remoteMessage.data.isNotEmpty()) {
            debugLog("Message data payload: " + remoteMessage.data)
            // toLongOrNull drops values that are not numbers. For example, "42" becomes
            // LAUNCH_VIDEO_EXTRA = 42, while "abc" adds no extra.
            remoteMessage.data["video"]?.toLongOrNull()?.let { videoId ->
                intentData.putLong(HomeActivity.LAUNCH_VIDEO_EXTRA, videoId)
            }
            remoteMessage.data["collection"]?.toLongOrNull()?.let { collectionId ->
                intentData.putLong(HomeActivity.LAUNCH_COLLECTION_EXTRA, collectionId)
            }
        }

        // Only messages with a notification payload are shown. A data-only message fills the
        // bundle, but no notification is posted.
        remoteMessage.notification?.let { notification ->
            debugLog("Message Notification Body: " + notification.body)
            val notificationBuilder = createNotificationBuilder(intentData)
            // A missing title falls back to Branded.iconName. Auto-cancel dismisses the
            // notification when it is tapped.
            notificationBuilder.setContentTitle(notification.title ?: Branded.iconName)
                    .setContentText(notification.body)
                    .setAutoCancel(true)
            showNotification(notificationBuilder.build())
        }

        super.onMessageReceived(remoteMessage)
    }

    private fun showNotification(notification: Notification) {
        val notificationManager = NotificationManagerCompat.from(this)
        // Every notification uses the same id, so a new one replaces the one already shown instead
        // of adding another.
        notificationManager.notify(12345, notification)
    }

    private fun getNotificationBuilder(context: Context): NotificationCompat.Builder {
        val builder: NotificationCompat.Builder

        // From API 26 a notification must have a channel. Creating a channel with an ID that
        // already exists does not create a duplicate, so this can run for every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("FirebaseChannelNotificationID", Branded.iconName, NotificationManager.IMPORTANCE_DEFAULT)
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.createNotificationChannel(channel)

            builder = NotificationCompat.Builder(context, "FirebaseChannelNotificationID")
        } else {
            builder = NotificationCompat.Builder(context)
        }

        return builder
    }

    private fun createNotificationBuilder(intentData: Bundle): NotificationCompat.Builder {
        val notificationBuilder = getNotificationBuilder(this)
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.ic_notifications)
                .setContentIntent(getContentIntent(intentData))
        return notificationBuilder
    }

    private fun getContentIntent(intentData: Bundle): PendingIntent {
        val launchClass = when (Device.type) {
            Device.Type.TABLET -> HomeTabletActivity::class.java
            else -> HomeActivity::class.java
        }

        val intent = Intent(this, launchClass)
        intent.putExtras(intentData)

        // The intent matches earlier ones by component and request code 0, so FLAG_UPDATE_CURRENT
        // replaces the earlier extras with this message's extras. FLAG_IMMUTABLE is required from
        // API 31.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

}
