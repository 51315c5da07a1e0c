package tv.vhx.api.analytics

import android.os.Bundle
import io.reactivex.disposables.Disposable
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.inapp.Subscription

/**
 * One place events go: the app's API or a vendor's SDK, whose client ([library], of type [T]) is
 * made by [initLibrary]. Each call does nothing until then.
 */
abstract class AnalyticsIntegration<T> {
    protected var library: T? = null

    abstract fun initLibrary()

    open fun logEvent(event: AnalyticsEvent) {}

    abstract fun logPlatformEvent(event: AnalyticsPlatformEvent)

    open fun identify(userId: String, userEmail: String?, userName: String?) {}

    open fun reset() {}

    /** Work to follow changed settings, or null when there is none. */
    open fun updateSettings(): Disposable? = null

    open fun registerPushToken(token: String) {}

    open fun setLastTappedSubscription(subscription: Subscription?) {}

    /** The platform event's fields other than its name, for the vendors' event parameters. */
    protected fun AnalyticsPlatformEvent.parameters(): Map<String, Any> = listOfNotNull(
        screen?.let { "screen" to it },
        videoId?.let { "video_id" to it },
        collectionId?.let { "collection_id" to it },
        "platform" to platformId.orEmpty()
    ).toMap()

    /** [parameters] as a Bundle, plus [extra] ones. */
    protected fun AnalyticsPlatformEvent.bundle(extra: Map<String, String> = emptyMap()): Bundle = Bundle().apply {
        (parameters() + extra).forEach { (key, value) ->
            if (value is Long) putLong(key, value) else putString(key, value.toString())
        }
    }
}
