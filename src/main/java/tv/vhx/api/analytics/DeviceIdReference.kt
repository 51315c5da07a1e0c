package tv.vhx.api.analytics

/**
 * Exposes the client's device id as a get/set pair for code needing an accessor object.
 */
internal class DeviceIdReference(private val client: AnalyticsClient) {
    fun get(): String {
        return client.deviceId
    }

    fun set(value: String) {
        client.deviceId = value
    }
}
