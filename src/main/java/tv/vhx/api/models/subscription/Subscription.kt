package tv.vhx.api.models.subscription

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.JSONModel
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.extension.isEmail
import tv.vhx.util.Branded

/** Who signs up, signs in or subscribes. */
class SubscriptionUser(
    val name: String? = null,
    val email: String? = null,
    val password: String? = null,
    val marketingOptIn: Boolean? = null,
    val subscriptionEmail: String? = null
) {
    /** Answers whether the email is an email and, for brands with passwords, the password is valid. */
    fun isValid(callback: (Boolean) -> Unit) =
        callback(email.isEmail() && (!Branded.hasPassword || Password.isValidPassword(password)))
}

/** The body that creates a customer (subscribing or free) or finds one by a store purchase. */
class SubscriptionPurchase private constructor(
    val name: String? = null,
    val email: String? = null,
    val password: String? = null,
    @SerializedName("marketing_opt_in") val marketingOptIn: Boolean? = null,
    val billing: JSONModel? = null
) : JSONModel() {
    /**
     * Sent as "product". It is null unless a caller sets it after building the body.
     */
    @SerializedName("product") var productURI: String? = null

    /**
     * The constructor is private, so a body can only take one of these three shapes.
     */
    companion object {
        /**
         * A paid sign-up: the user's details plus the store billing.
         */
        fun forPurchasing(user: SubscriptionUser, billing: JSONModel) =
            SubscriptionPurchase(user.name, user.email, user.password, user.marketingOptIn, billing)

        /**
         * A free account: the user's details and no billing.
         */
        fun forFreeAccount(user: SubscriptionUser) = SubscriptionPurchase(user.name, user.email, user.password, user.marketingOptIn)

        /**
         * A restore: billing only, with no name, email or password.
         */
        fun forRestoring(billing: JSONModel) = SubscriptionPurchase(billing = billing)
    }
}

/** The body of a sign-in: the user's credentials and the app's client credentials. */
class SubscriptionAuthentication(
    val email: String?,
    val password: String?,
    @SerializedName("client_id") val clientId: String,
    @SerializedName("client_secret") val clientSecret: String
) : JSONModel()

/** A customer as created or found, with the token that signs them in when the server gives one. */
class CustomerWithOAuth(
    val id: Long? = null,
    val name: String? = null,
    val email: String? = null,
    @SerializedName("oauth_token") val oAuthToken: OAuthToken? = null
)

/** A Google Play subscription purchase, as the server checks it. */
class GoogleSubscriptionBilling(
    @SerializedName("package_name") val packageName: String,
    @SerializedName("product_id") val productId: String,
    @SerializedName("purchase_token") val purchaseToken: String
) : JSONModel() {
    /**
     * Tells the server which store's fields to read. The property is initialised, so it is always
     * "google".
     */
    val type = "google"
}

/** An Amazon Appstore subscription receipt, as the server checks it. */
class AmazonSubscriptionBilling(
    @SerializedName("receipt_id") val receiptId: String,
    @SerializedName("user_id") val userId: String?,
    val marketplace: String?
) : JSONModel() {
    /**
     * Always "amazon", for the same reason.
     */
    val type = "amazon"
}

object Password {
    /**
     * "  ab  " passes, since it is six characters and not all blank. Six spaces fail.
     */
    const val MIN_LENGTH = 6

    /** At least MIN_LENGTH characters, not all of them blank. */
    fun isValidPassword(password: CharSequence?): Boolean = !password.isNullOrBlank() && password.length >= MIN_LENGTH
}
