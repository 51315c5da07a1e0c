package tv.vhx.api.analytics

import android.content.Context
import com.segment.analytics.Analytics
import com.segment.analytics.Properties
import com.segment.analytics.Traits
import java.util.concurrent.TimeUnit
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent

/**
 * Platform events and user to Segment, flushed every [heartbeatFrequency] seconds. The client is
 * made at once so its [anonymousId] can be handed on; the user id is sent only when [sendUserId].
 */
class SegmentAnalyticsIntegration(
    context: Context,
    segmentKey: String,
    private val userId: String?,
    heartbeatFrequency: Int,
    private val sendUserId: Boolean
) : AnalyticsIntegration<Analytics>() {
    init {
        // Built in init rather than in initLibrary, so anonymousId can read the client from
        // construction on.
        library = Analytics.Builder(context, segmentKey)
            .flushInterval(heartbeatFrequency.toLong(), TimeUnit.SECONDS)
            .build()
    }

    val anonymousId: String?
        get() = library?.analyticsContext?.traits()?.anonymousId()

    override fun initLibrary() {
        // Identifies with the id alone. Nothing is sent when userId is null or sendUserId is
        // false.
        userId?.takeIf { sendUserId }?.let { library?.identify(it) }
    }

    override fun logPlatformEvent(event: AnalyticsPlatformEvent) {
        library?.track(event.name, Properties().apply { putAll(event.parameters()) })
    }

    override fun identify(userId: String, userEmail: String?, userName: String?) {
        val traits = Traits().putEmail(userEmail).putName(userName)
        // With sendUserId false the id is passed as null, so the email and name are still sent but
        // without the id.
        library?.identify(userId.takeIf { sendUserId }, traits, null)
    }

    override fun reset() {
        library?.reset()
    }
}
