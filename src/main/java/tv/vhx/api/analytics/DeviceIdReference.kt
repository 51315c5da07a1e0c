package tv.vhx.api.analytics

/**
 * Exposes the client's device id as a get/set pair for code needing an accessor object.
 */
internal class DeviceIdReference(private val client: AnalyticsClient) {
    fun get(): String {
        // Wait until the device id has been resolved
        if (!client.isDeviceIdInitialized) {
            client.semaphore.acquire()
            client.semaphore.release()
        }
        return client.deviceId
    }

    fun set(value: String) {
        client.deviceId = value
    }
}
