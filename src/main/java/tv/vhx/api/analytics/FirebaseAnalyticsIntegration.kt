package tv.vhx.api.analytics

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.inapp.Subscription

/** Platform events, user and tapped plan to Firebase Analytics. */
class FirebaseAnalyticsIntegration(private val context: Context) : AnalyticsIntegration<FirebaseAnalytics>() {
    override fun initLibrary() {
        library = FirebaseAnalytics.getInstance(context)
    }

    override fun logPlatformEvent(event: AnalyticsPlatformEvent) {
        library?.logEvent(event.name, event.bundle())
    }

    override fun identify(userId: String, userEmail: String?, userName: String?) {
        library?.setUserId(userId)
    }

    override fun reset() {
        library?.setUserId(null)
    }

    override fun setLastTappedSubscription(subscription: Subscription?) {
        library?.setUserProperty("last_tapped_subscription", subscription?.id)
    }
}
