/*
 * Stores the OAuth token from activation-code sign-in, copies the token's user email, name and id
 * into preferences when a user is present, then records an authentication event.
 */
package tv.vhx.ui.subscription

import io.reactivex.functions.Consumer
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.models.authentication.OAuthToken

internal object TvSignInStartActivationCodeVerification : Consumer<OAuthToken> {
    override fun accept(oAuthToken: OAuthToken) {
        VHXApplication.preferences.privateOAuthToken = oAuthToken

        // Without a user, the previously stored user fields are left unchanged.
        oAuthToken.user?.let { user ->
            VHXApplication.preferences.userEmail = user.email
            VHXApplication.preferences.userName = user.name
            VHXApplication.preferences.userId = user.id.toString()
        }

        AnalyticsClient.sendEvent(PlatformEventType.AUTHENTICATION)
    }
}
