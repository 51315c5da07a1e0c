package tv.vhx

import tv.vhx.api.analytics.AnalyticsClient

/**
 * The application Robolectric starts for each test in place of VHXApplication (it looks for "Test"
 * + the manifest's application class). AnalyticsClient is an object that outlives each test's
 * application here: its integrations are dropped when the test ends, so the next start sets up its
 * own alone, as a new process would.
 */
class TestVHXApplication : VHXApplication() {
    override fun onTerminate() {
        // Without this, every test's start would append its integrations again.
        // AnalyticsClientTest expects exactly two.
        AnalyticsClient.analyticsIntegrations.clear()
        super.onTerminate()
    }
}
