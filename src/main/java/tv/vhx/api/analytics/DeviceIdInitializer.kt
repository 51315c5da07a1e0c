package tv.vhx.api.analytics

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.installations.FirebaseInstallations
import tv.vhx.VHXApplication

internal object DeviceIdInitializer : Runnable {
    override fun run() {
        try {
            // The permit, taken by AnalyticsClient.initDeviceId, is held until the device id is
            // known; the Firebase listeners release it asynchronously
            if (VHXApplication.wasInstalledFromAmazon) {
                // This call blocks, so run() must stay off the main thread.
                val advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(VHXApplication.context)
                AnalyticsClient.deviceId = advertisingIdInfo.id
                AnalyticsClient.semaphore.release()
            } else {
                // The permit is not released here; exactly one of the two listeners releases it.
                FirebaseInstallations.getInstance()
                    .id
                    // Answered on Firebase's thread, not the main one, where a reader may be waiting
                    .addOnSuccessListener(Runnable::run, DeviceIdSuccessListener)
                    .addOnFailureListener(Runnable::run, DeviceIdFailureListener)
            }
        }
        catch (e: Exception) {
            // Any failure uses the stored random id and releases, so waiters never block forever.
            e.printStackTrace()
            AnalyticsClient.deviceId = VHXApplication.preferences.randomDeviceId
            AnalyticsClient.semaphore.release()
        }
    }
}
