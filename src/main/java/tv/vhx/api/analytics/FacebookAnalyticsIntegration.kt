package tv.vhx.api.analytics

import android.content.Context
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.util.Branded

/** Platform events, user and push token to Facebook's app events, for the brand's app id. */
class FacebookAnalyticsIntegration(private val context: Context, private val appPackage: String) : AnalyticsIntegration<AppEventsLogger>() {
    override fun initLibrary() {
        FacebookSdk.setApplicationId(Branded.facebookAppId)
        @Suppress("DEPRECATION")
        FacebookSdk.sdkInitialize(context)
        library = AppEventsLogger.newLogger(context)
    }

    override fun logPlatformEvent(event: AnalyticsPlatformEvent) {
        library?.logEvent(event.name, event.bundle(mapOf("app_package" to appPackage)))
    }

    override fun identify(userId: String, userEmail: String?, userName: String?) {
        AppEventsLogger.setUserID(userId)
    }

    override fun reset() {
        AppEventsLogger.clearUserID()
    }

    override fun registerPushToken(token: String) {
        AppEventsLogger.setPushNotificationsRegistrationId(token)
    }
}
