package tv.vhx.api.models.authentication

import com.google.gson.annotations.SerializedName

/**
 * The API's OAuth token for a signed-in user, with the user it was issued to when the server says.
 */
class OAuthToken(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("refresh_token") val refreshToken: String? = null,
    val user: User? = null
) {
    class User(val id: Long, val name: String?, val email: String?)
}
