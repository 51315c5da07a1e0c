package tv.vhx.api.models.authentication

import com.google.gson.annotations.SerializedName

/** A code a TV shows for the user to enter on the website, which signs the TV in. */
class ActivationCode(
    val code: String,
    @SerializedName("expires_in") val expiresIn: Long? = null
)
