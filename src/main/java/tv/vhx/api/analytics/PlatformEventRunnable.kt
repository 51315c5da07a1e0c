/*
 * Builds one platform analytics event from the event type, stored preferences and client session
 * data, then hands it to AnalyticsClient's integrations asynchronously.
 */
package tv.vhx.api.analytics

import java.util.concurrent.TimeUnit
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.extension.isEmail
import tv.vhx.util.Branded

internal class PlatformEventRunnable(
    private val platformEventType: PlatformEventType,
    private val defaultScreen: Screen?,
    private val videoId: Long?,
    private val collectionId: Long?
) : Runnable {

    override fun run() {
        // The event type's fixed screen for the current login state wins over defaultScreen; with
        // neither, NONE is used, and NONE is sent as a null screen.
        val screen = platformEventType.fixedScreen(VHXApplication.preferences.isLoggedIn) ?: defaultScreen ?: Screen.NONE
        // The timestamp is in whole seconds, an email failing the isEmail check is dropped, and
        // reading the device id may block until it is resolved.
        val event = AnalyticsPlatformEvent(
            timestamp = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()),
            name = platformEventType.value,
            type = "platform",
            platformId = AnalyticsClient.platformId,
            userId = VHXApplication.preferences.userId,
            userEmail = VHXApplication.preferences.userEmail.takeIf { it.isEmail },
            deviceId = DeviceIdReference(AnalyticsClient).get(),
            sessionId = AnalyticsClient.sessionId,
            deviceType = AnalyticsClient.deviceType,
            platformType = AnalyticsClient.platformType,
            version = "v6.110.1",
            screen = screen.takeIf { it != Screen.NONE }?.value,
            brandId = Branded.id.toLong(),
            siteId = Branded.siteId.toLongOrNull(),
            videoId = videoId,
            collectionId = collectionId
        )
        AnalyticsClient.forEachIntegrationAsync(PlatformEventDispatch(event))
    }
}
