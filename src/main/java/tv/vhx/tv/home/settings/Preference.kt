/*
 * Declares settings entries that pair a display string resource and a key with a getter and a
 * setter, so callers can read and write a setting without knowing where it is stored. Typed
 * subclasses fix the value type to String or Boolean, and a list variant groups option entries
 * under a Category. The companion object builds shared instances, some wired to top-level
 * functions and others reading Branded and writing through force methods on
 * VHXApplication.preferences. Companion fields, including the resource array, are filled when the
 * companion first initializes, so application resources must be reachable by then.
 */
package tv.vhx.tv.home.settings

import androidx.annotation.StringRes
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.util.Branded

/**
 * Holds no value itself; each read calls getValue and each write calls setValue, so the result
 * always reflects the backing source at call time.
 */
open class Preference<T>(
    @StringRes
    val nameRes: Int,
    val key: String,
    val getValue: () -> T,
    val setValue: (T) -> Unit,
) {

    /**
     * Resolved on every access rather than cached, so it follows the current string resources.
     */
    val name: String get() = VHXApplication.getString(nameRes)

    /**
     * Adds nothing beyond fixing the value type to String, which lets option lists hold String
     * entries.
     */
    class StringPreference(
        @StringRes nameRes: Int,
        key: String,
        getValue: () -> String,
        setValue: (String) -> Unit,
    ):Preference<String>(nameRes,key, getValue, setValue){
    }


    /**
     * Used for on/off settings; the value lives wherever the supplied lambdas point.
     */
    class BooleanPreference(
        @StringRes nameRes: Int,
        key: String,
        getValue: () -> Boolean,
        setValue: (Boolean) -> Unit,
    ):Preference<Boolean>(nameRes,key, getValue, setValue){}

    /**
     * Passes an empty key and a setter that does nothing, so writing to the list itself has no
     * effect; changes go through one of the entries in options, while getValue reports the current
     * choice.
     */
    class ListPreference<T>(
        @StringRes nameRes: Int,
        getValue: () -> T,
        val category: Category,
        val options:List<Preference<T>>
    ):Preference<T>(nameRes, "", getValue, {}){}


    companion object {
        /**
         * Kept as a named constant, unlike the other keys, which are inline literals.
         */
        private const val INVALID_TOKEN_TEST = "invalid_token_test"

        val continuousPlayback = BooleanPreference(
            R.string.settings_option_autoplay_next_video_text,
            "continuous_playback",
            ::continuousPlaybackGetValue,
            ::continuousPlaybackSetValue,
        )


        val loopVideos = BooleanPreference(
            R.string.settings_option_loop_video_text,
            "loop_videos",
            ::loopVideosGetValue,
            ::loopVideosSetValue
        )

        /**
         * Reads from Branded but writes through a force method on preferences, so reading and
         * writing go to different objects.
         */
        val hasPassword = BooleanPreference(
            R.string.has_password,
            "has_password",
            { Branded.hasPassword },
            { VHXApplication.preferences.forceHasPassword(it) },
        )

        val enableAnalytics = BooleanPreference(
            R.string.made_for_kids,
            "enable_analytics",
            ::enableAnalyticsGetValue,
            ::enableAnalyticsSetValue
        )

        val signInOnly = BooleanPreference(
            R.string.sign_in_only,
            "sign_in_only",
            { Branded.signInOnly },
            { VHXApplication.preferences.forceIsSignInOnly(it) },
        )

        val invalidateToken = BooleanPreference(
            R.string.invalidate_tokens,
            INVALID_TOKEN_TEST,
            ::invalidateTokenGetValue,
            ::invalidateTokenSetValue
        )

        val signUpEvenWithSubscription = BooleanPreference(
            R.string.sign_up_even_with_subscription,
            "sign_up_even_with_subscription",
            ::signUpEvenWithSubscriptionGetValue,
            ::signUpEvenWithSubscriptionSetValue,
        )

        val hideWelcomeGate = BooleanPreference(
                R.string.hide_welcome_gate,
                "hide_subscription_welcome_gate",
                { Branded.hideWelcomeGate },
                { VHXApplication.preferences.forceHideWelcomeGate(it) },
        )

        /**
         * Read from resources when the companion object is initialized, not on each use.
         */
        internal val failSubscriptionValues = VHXApplication.res.getStringArray(R.array.fail_subscription_values)

        /**
         * All five options share the key "subscription_failure_reason", so the key alone cannot
         * tell them apart; each is identified by its name resource and its own getter and setter
         * pair.
         */
        val failSubscription = ListPreference(
                R.string.subscription_fail,
                ::failSubscriptionGetValue,
                Category.QA_SUBSCRIPTION_FAIL,
                listOf(
                        StringPreference(
                                R.string.subscription_fail_none,
                                "subscription_failure_reason",
                                ::subscriptionFailNoneGetValue,
                                ::subscriptionFailNoneSetValue,
                        ),
                        StringPreference(
                                R.string.subscription_fail_network_error,
                                "subscription_failure_reason",
                                ::subscriptionFailNetworkErrorGetValue,
                                ::subscriptionFailNetworkErrorSetValue,
                        ),
                        StringPreference(
                                R.string.subscription_fail_unknown_error,
                                "subscription_failure_reason",
                                ::subscriptionFailUnknownErrorGetValue,
                                ::subscriptionFailUnknownErrorSetValue,
                        ),
                        StringPreference(
                                R.string.subscription_fail_payment_required_error,
                                "subscription_failure_reason",
                                ::subscriptionFailPaymentRequiredErrorGetValue,
                                ::subscriptionFailPaymentRequiredErrorSetValue,
                        ),
                        StringPreference(
                                R.string.subscription_fail_not_found_error,
                                "subscription_failure_reason",
                                ::subscriptionFailNotFoundErrorGetValue,
                                ::subscriptionFailNotFoundErrorSetValue,
                        )
                )
        )
    }

    /**
     * Each constant carries a string resource used as a heading; QA_SUBSCRIPTION_FAIL uses the
     * same resource as the failSubscription entry.
     */
    enum class Category(@StringRes val titleRes: Int){
        PLAYBACK(R.string.settings_option_playback_title_tv_text),
        QA_SUBSCRIPTION_FAIL(R.string.subscription_fail)
    }

}
