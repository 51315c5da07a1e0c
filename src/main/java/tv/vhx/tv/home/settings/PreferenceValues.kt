package tv.vhx.tv.home.settings

import tv.vhx.VHXApplication
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.util.Branded

// The stores behind the TV settings' Preference entries.

private val preferences get() = VHXApplication.preferences

fun continuousPlaybackGetValue(): Boolean = preferences.continuousPlayback

fun continuousPlaybackSetValue(value: Boolean) {
    preferences.continuousPlayback = value
}

fun loopVideosGetValue(): Boolean = preferences.loopVideos

fun loopVideosSetValue(value: Boolean) {
    preferences.loopVideos = value
}

fun enableAnalyticsGetValue(): Boolean = Branded.enableAnalyticsTools

fun enableAnalyticsSetValue(value: Boolean) = preferences.forceEnableAnalytics(value)

fun invalidateTokenGetValue(): Boolean = preferences.isInvalidTokenTest

/** Turned on, spoils the stored access token: the next API call is refused and the token refresh runs. */
fun invalidateTokenSetValue(value: Boolean) {
    preferences.isInvalidTokenTest = value
    val token = preferences.privateOAuthToken
    if (value && token != null) {
        // The refresh token and user are kept, so only the access token fails; turning the setting
        // off leaves the token as it is.
        preferences.privateOAuthToken = OAuthToken("invalid-${token.accessToken.hashCode()}", token.refreshToken, token.user)
    }
}

fun signUpEvenWithSubscriptionGetValue(): Boolean = preferences.signUpEvenWithSubscription

fun signUpEvenWithSubscriptionSetValue(value: Boolean) {
    preferences.signUpEvenWithSubscription = value
}

/** The name of the chosen subscription failure option. */
fun failSubscriptionGetValue(): String = Preference.failSubscription.options
    .firstOrNull { it.getValue() == preferences.failSubscription.orEmpty() }?.name.orEmpty()

/** Each failure option stands for its value of fail_subscription_values; choosing one stores it (none stores nothing). */
private fun failSubscriptionValue(index: Int) = Preference.failSubscriptionValues[index]

/**
 * An empty value clears the stored setting to null.
 */
private fun setFailSubscription(value: String) {
    preferences.failSubscription = value.ifEmpty { null }
}

/**
 * Indices 0 to 4 follow the order of fail_subscription_values; a shorter array throws when read.
 */
fun subscriptionFailNoneGetValue() = failSubscriptionValue(0)
fun subscriptionFailNoneSetValue(value: String) = setFailSubscription(value)
fun subscriptionFailNetworkErrorGetValue() = failSubscriptionValue(1)
fun subscriptionFailNetworkErrorSetValue(value: String) = setFailSubscription(value)
fun subscriptionFailUnknownErrorGetValue() = failSubscriptionValue(2)
fun subscriptionFailUnknownErrorSetValue(value: String) = setFailSubscription(value)
fun subscriptionFailPaymentRequiredErrorGetValue() = failSubscriptionValue(3)
fun subscriptionFailPaymentRequiredErrorSetValue(value: String) = setFailSubscription(value)
fun subscriptionFailNotFoundErrorGetValue() = failSubscriptionValue(4)
fun subscriptionFailNotFoundErrorSetValue(value: String) = setFailSubscription(value)
