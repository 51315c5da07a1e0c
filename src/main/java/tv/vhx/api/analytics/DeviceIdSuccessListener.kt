/*
 * Stores the fetched id as the device id, then releases the permit that blocks readers.
 */
package tv.vhx.api.analytics

import com.google.android.gms.tasks.OnSuccessListener

internal object DeviceIdSuccessListener : OnSuccessListener<String> {
    override fun onSuccess(deviceId: String) {
        AnalyticsClient.deviceId = deviceId
        AnalyticsClient.semaphore.release()
    }
}
