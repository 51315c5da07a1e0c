/*
 * Reads the brand's configuration from app resources through VHXApplication.res, looking up each
 * value again on every access rather than caching it. The sign-in-only, has-password,
 * hide-welcome-gate and analytics flags first ask Preferences for a stored override, so a forced
 * value beats the resource. The two free-trial lengths are the only state held here, and they are
 * assigned from outside.
 */
package tv.vhx.util

import androidx.core.content.ContextCompat
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * The brand this build of the app is for: its ids, store subscriptions, flags and links, read from
 * the resources in res/values/branded.xml. An empty string there stands for "none".
 */
object Branded {

    /**
     * A getter, so each read goes through the application's current Resources.
     */
    private val res get() = VHXApplication.res

    private fun string(resId: Int): String = res.getString(resId)

    /**
     * Any non-empty text is kept, including whitespace; only a zero-length resource maps to null.
     */
    private fun optionalString(resId: Int): String? = string(resId).takeIf { it.isNotEmpty() }

    private fun flag(resId: Int): Boolean = res.getBoolean(resId)

    /**
     * The resource holds an Int, which is widened to Long here.
     */
    val id: Long get() = res.getInteger(R.integer.branded_product_id).toLong()
    val siteId: String get() = string(R.string.branded_site_id)
    val siteTitle: String get() = string(R.string.branded_site_title)
    val platformId: String get() = string(R.string.branded_platform_id)
    val name: String get() = string(R.string.app_name)
    val iconName: String get() = string(R.string.branded_icon_name)
    /**
     * Taken from the running package, not from a resource, so it follows the build's application
     * id.
     */
    val appPackage: String get() = VHXApplication.context.packageName
    val clientId: String get() = string(R.string.branded_client_id)
    val clientSecret: String get() = string(R.string.branded_client_secret)

    /**
     * A new list on each read, in the order of the resource array; an empty array gives an empty
     * list.
     */
    val subscriptionIds: List<String> get() = res.getStringArray(R.array.branded_subscription_ids).toList()
    val monthlySubscriptionId: String? get() = optionalString(R.string.branded_monthly_subscription_id)
    val yearlySubscriptionId: String? get() = optionalString(R.string.branded_yearly_subscription_id)
    val amazonParentSubscriptionId: String? get() = optionalString(R.string.branded_amazon_parent_subscription_id)

    /** Free-trial lengths as the store reports them for the monthly and yearly plans. */
    var svodMonthlyFreeTrialLength: String? = null
    /**
     * Plain mutable fields with no synchronisation, null until something assigns them.
     */
    var svodYearlyFreeTrialLength: String? = null

    /** An ad-supported brand: viewers get a free account instead of a subscription. */
    val isAvod: Boolean @JvmName("isAvodBrand") get() = flag(R.bool.branded_is_avod)

    /**
     * The property getter is renamed isAvodBrand on the JVM, since its default name isAvod() would
     * clash with this function of the same signature.
     */
    fun isAvod(): Boolean = isAvod

    /**
     * Preferences.getForced returns null only while no override key is stored, so the elvis falls
     * back to the resource flag; a forced false still wins.
     */
    val signInOnly: Boolean
        get() = VHXApplication.preferences.forcedSignInOnly ?: flag(R.bool.branded_sign_in_only)
    val hasPassword: Boolean
        get() = VHXApplication.preferences.forcedHasPassword ?: flag(R.bool.branded_has_password)
    val hideWelcomeGate: Boolean
        get() = VHXApplication.preferences.forcedHideWelcomeGate ?: flag(R.bool.branded_hide_welcome_gate)
    /**
     * These flags have no override and come straight from resources.
     */
    val hasRestoreButton: Boolean get() = flag(R.bool.branded_has_restore_button)
    val hasFreeTrial: Boolean get() = flag(R.bool.branded_has_free_trial)
    val hasLoopVideosToggle: Boolean get() = flag(R.bool.branded_has_loop_videos_toggle)
    val disableChromeCast: Boolean get() = flag(R.bool.branded_disable_chromecast)
    val enableAnalyticsTools: Boolean
        get() = VHXApplication.preferences.forcedEnableAnalytics ?: flag(R.bool.branded_enable_analytics_tools)
    val debug: Boolean get() = flag(R.bool.branded_debug)

    val branchKey: String? get() = optionalString(R.string.branded_branch_key)
    val facebookAppId: String? get() = optionalString(R.string.branded_facebook_app_id)
    val segmentKey: String? get() = optionalString(R.string.branded_segment_key)
    /**
     * A resource integer, returned as is, with no range check.
     */
    val defaultSegmentHeartbeatFrequency: Int get() = res.getInteger(R.integer.branded_segment_heartbeat_frequency)
    val defaultSegmentSendUserId: Boolean get() = flag(R.bool.branded_segment_send_user_id)
    val sentryStagingEndpoint: String get() = string(R.string.branded_sentry_staging_dsn)
    val sentryProductionEndpoint: String get() = string(R.string.branded_sentry_production_dsn)

    /**
     * Both return a resolved ARGB colour value, not a resource id.
     */
    val tvIasGateTextColor: Int get() = ContextCompat.getColor(VHXApplication.context, R.color.branded_tv_ias_gate_text)
    val iasButtonColor: Int get() = ContextCompat.getColor(VHXApplication.context, R.color.branded_ias_button)

    val activateUrl: String get() = string(R.string.branded_activate_url)
    val helpUrl: String get() = string(R.string.branded_help_url)
    val termsOfServiceUrl: String get() = string(R.string.branded_terms_of_service_url)
    val privacyPolicyUrl: String get() = string(R.string.branded_privacy_policy_url)
}
