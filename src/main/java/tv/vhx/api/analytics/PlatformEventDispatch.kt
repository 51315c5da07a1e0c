package tv.vhx.api.analytics

import tv.vhx.api.analytics.models.AnalyticsPlatformEvent

/** Hands one platform event to an integration. */
internal class PlatformEventDispatch(private val event: AnalyticsPlatformEvent) : (AnalyticsIntegration<*>) -> Unit {
    override fun invoke(integration: AnalyticsIntegration<*>) = integration.logPlatformEvent(event)
}
