/*
 * Passes the tapped subscription, possibly null, to each analytics integration; a SUBSCRIBE_TAPPED
 * event is sent only when it is non-null.
 */
package tv.vhx.api.analytics

import tv.vhx.inapp.Subscription

internal class LastTappedSubscriptionUpdater(private val subscription: Subscription?) : Runnable {
    override fun run() {
        for (integration in AnalyticsClient.analyticsIntegrations) {
            integration.setLastTappedSubscription(subscription)
        }
        subscription?.let {
            AnalyticsClient.sendEvent(PlatformEventType.SUBSCRIBE_TAPPED)
        }
    }
}
