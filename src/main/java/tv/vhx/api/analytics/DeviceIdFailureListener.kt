/*
 * If fetching an id fails, uses the stored random device id and releases the permit that readers
 * wait on.
 */
package tv.vhx.api.analytics

import com.google.android.gms.tasks.OnFailureListener
import tv.vhx.VHXApplication

internal object DeviceIdFailureListener : OnFailureListener {
    override fun onFailure(exception: Exception) {
        AnalyticsClient.deviceId = VHXApplication.preferences.randomDeviceId
        AnalyticsClient.semaphore.release()
    }
}
