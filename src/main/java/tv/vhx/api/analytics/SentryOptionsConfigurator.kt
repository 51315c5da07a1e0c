/*
 * Sets up Sentry by picking a DSN by device kind and deriving the environment and debug flag from
 * the API base URL.
 */
package tv.vhx.api.analytics

import io.sentry.android.core.SentryAndroidOptions
import io.sentry.core.Sentry
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.util.Device

internal class SentryOptionsConfigurator(private val baseUrl: String) : Sentry.OptionsConfiguration<SentryAndroidOptions> {
    override fun configure(options: SentryAndroidOptions) {
        // Fire TV is checked first, so it gets its own DSN even if its type is also TV.
        val dsn = if (Device.isFireTv)
            VHXApplication.getString(R.string.ott_fire_tv_dsn)
        else if (Device.type == Device.Type.TV)
            VHXApplication.getString(R.string.ott_android_tv_dsn)
        else
            VHXApplication.getString(R.string.ott_android_dsn)
        // Non-production URLs give qa plus the first digit run, so 12 in the URL gives qa12 and no
        // digits give qa.
        val environment = when (baseUrl) {
            "https://api.vhx.tv" -> "production"
            else -> "qa" + (Regex("[0-9]+").find(baseUrl)?.value ?: "")
        }
        options.dsn = dsn
        options.environment = environment
        options.release = "6.110.1"
        options.isDebug = baseUrl != "https://api.vhx.tv"
        options.isAnrEnabled = false
        options.isEnableSessionTracking = true
    }
}
