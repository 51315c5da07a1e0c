package tv.vhx.api.models.authentication

import com.google.gson.annotations.SerializedName

/**
 * The answer to an authentication request: the user, and either a token (signed in) or the URL to
 * poll while the user follows the emailed magic link.
 */
class AuthenticationResponse(
    val user: User,
    @SerializedName("token") val token: OAuthToken? = null,
    @SerializedName("status_url") val statusUrl: String? = null
) {
    class User(val id: String?, val name: String?, val email: String?)

    sealed class Result {
        class MagicLink(val statusUrl: String) : Result()
        class Authenticated(val oAuthToken: OAuthToken) : Result()
    }

    /** A token wins over a status URL; null when the answer has neither. */
    val result: Result?
        get() = token?.let { Result.Authenticated(it) } ?: statusUrl?.let { Result.MagicLink(it) }
}
