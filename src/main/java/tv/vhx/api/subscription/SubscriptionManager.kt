/*
 * Wraps a SubscriptionClient with the account flows: sign-in, account and subscription status
 * checks, paid purchase, free account creation, restore, and magic-link status polling. Each flow
 * turns the client's request result into the nested Result type with a small enum, and stores what
 * the backend returned (token, user id, email, customer, status URL) in
 * VHXApplication.preferences, which is the state these methods share with the rest of the app.
 * Billing data is built for Google or Amazon depending on where the app was installed. At most one
 * AuthenticationStatusThread is held: starting a new check cancels the old one first, and destroy
 * cancels it and releases the subscription handler.
 */
package tv.vhx.api.subscription

import android.content.Context
import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner

import io.reactivex.Single

import retrofit2.HttpException

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.models.JSONModel
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.subscription.AmazonSubscriptionBilling
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.api.models.subscription.GoogleSubscriptionBilling
import tv.vhx.api.models.subscription.SubscriptionAuthentication
import tv.vhx.api.models.subscription.SubscriptionPurchase
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.extension.debugLog
import tv.vhx.inapp.AmazonSubscriptionHandler
import tv.vhx.inapp.PaymentListener
import tv.vhx.inapp.PurchaseData
import tv.vhx.inapp.SubscriptionHandler
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.subscription.SubscriptionStep
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.util.Branded
import tv.vhx.util.Device

/**
 * The handler supplies the activity reference, the lifecycle owner and the store purchase flow;
 * backend calls go through client.
 */
class SubscriptionManager(context: Context, private val subscriptionHandler: SubscriptionHandler) {

    private val client: SubscriptionClient = SubscriptionClient(context, Branded.id)
    val lifecycleOwner: LifecycleOwner? get() = subscriptionHandler.lifecycleOwner
    /**
     * Read from the handler's activity reference on every access, so it is null whenever that
     * reference yields no activity.
     */
    val context: Context? get() = subscriptionHandler.targetActivityRef.get()
    /**
     * Holds the latest polling thread; it is replaced in startCheckingAuthenticationStatus and
     * only cancelled elsewhere.
     */
    private var authenticationStatusThread: AuthenticationStatusThread? = null

    /**
     * Calls back once, with UNAUTHORIZED for a 401, FAILED for other HTTP errors or unusable
     * bodies, NetworkError when no HTTP response came back, or the outcome decoded from an
     * authentication response.
     */
    fun authenticate(subscriptionUser: SubscriptionUser, callback: ((Result<AuthenticationResult>) -> Unit)) {

        client.authenticate(subscriptionAuthenticationFromUser(subscriptionUser)) { requestResult ->

            var loginResponse: AuthenticationResponse? = null

            if (requestResult is SubscriptionClient.RequestResult.Success) {

                loginResponse = requestResult.value

            } else if (requestResult is SubscriptionClient.RequestResult.Failed) {

                // A failure with no response makes the code null, which falls to the else branch
                // and reports FAILED.
                when (requestResult.error.response?.code) {
                    // 405 still carries an authentication response in the error body
                    405 -> {
                        // A 405 body that is no authentication response is a failed sign-in.
                        loginResponse = requestResult.error.bodyAs(AuthenticationResponse::class.java)
                        // Written even when the body has no user, so a null here clears any
                        // earlier pending id.
                        VHXApplication.preferences.pendingUserId = loginResponse?.user?.id
                        if (loginResponse == null) callback(Result.Completed(AuthenticationResult.FAILED))
                    }
                    401 -> callback(Result.Completed(AuthenticationResult.UNAUTHORIZED))
                    else -> callback(Result.Completed(AuthenticationResult.FAILED))
                }

            } else {

                // Any result that is neither Success nor Failed counts as a network error.
                callback(Result.NetworkError())
            }

            // Reached for a success and for a 405 whose body parsed; 401, other failures, a 405
            // without an authentication response and network errors have already called back, so
            // the callback runs exactly once on every path.
            loginResponse?.let { authenticationResponse ->

                VHXApplication.preferences.userDetails = authenticationResponse.user
                // The email comes from what the user typed, not from the response.
                VHXApplication.preferences.userEmail = subscriptionUser.email

                val result = authenticationResponse.result

                val authenticationResult = if (result is AuthenticationResponse.Result.MagicLink) {

                    // Drops the first character, so "/status/abc" is stored as "status/abc".
                    val statusUrl = result.statusUrl.substring(1)
                    VHXApplication.preferences.statusUrl = statusUrl

                    AuthenticationResult.MAGIC_LINK

                } else if (result is AuthenticationResponse.Result.Authenticated) {

                    VHXApplication.preferences.privateOAuthToken = result.oAuthToken
                    // The user id is saved only for a full sign-in, not for a magic link.
                    VHXApplication.preferences.userId = authenticationResponse.user.id

                    AnalyticsClient.sendEvent(PlatformEventType.AUTHENTICATION)

                    AuthenticationResult.SUCCESS

                } else {

                    // Any other result kind is reported as a failed sign-in.
                    AuthenticationResult.FAILED
                }

                callback(Result.Completed(authenticationResult))
            }
        }
    }

    /**
     * Success means an account exists and is reported as ACTIVE; a 404 means NONE; every other
     * HTTP error is reported as NetworkError rather than a completed result.
     */
    fun hasAccount(email: String, callback: ((Result<SubscriptionStatusResult>) -> Unit)) {

        client.checkAccountStatus(email) { requestResult ->

            if (requestResult is SubscriptionClient.RequestResult.Success) {

                callback(Result.Completed(SubscriptionStatusResult.ACTIVE))

            } else if (requestResult is SubscriptionClient.RequestResult.Failed) {

                when (requestResult.error.response?.code) {
                    404 -> callback(Result.Completed(SubscriptionStatusResult.NONE))
                    else -> callback(Result.NetworkError())
                }

            } else {

                callback(Result.NetworkError())
            }
        }
    }

    fun isSubscriber(email: String, callback: ((Result<SubscriptionStatusResult>) -> Unit)) {

        client.checkSubscriptionStatus(email) { requestResult ->

            if (requestResult is SubscriptionClient.RequestResult.Success) {

                // A null customer compares false with true, so it gives NEED_RENEW rather than an
                // error.
                val active = requestResult.value?.hasSubscriptionFor(Branded.id) == true
                val status = if (active) SubscriptionStatusResult.ACTIVE else SubscriptionStatusResult.NEED_RENEW

                // Stored as returned, so a null customer overwrites the cached one.
                VHXApplication.preferences.customer = requestResult.value

                callback(Result.Completed(status))

            } else if (requestResult is SubscriptionClient.RequestResult.Failed) {

                when (requestResult.error.response?.code) {
                    404 -> callback(Result.Completed(SubscriptionStatusResult.NONE))
                    else -> callback(Result.NetworkError())
                }

            } else if (requestResult is SubscriptionClient.RequestResult.NetworkError) {

                callback(Result.NetworkError())
            }
        }
    }

    /**
     * Reactive variant that uses the stored email; errors never reach subscribers because
     * onErrorReturn maps them to NONE for a 404 and UNKNOWN otherwise, where the callback variant
     * reports NetworkError.
     */
    fun isSubscriber(): Single<SubscriptionStatusResult> {

        return client.checkSubscriptionStatus(VHXApplication.preferences.getUserEmail(null))
                .map { customer ->

                    VHXApplication.preferences.customer = customer

                    if (customer.hasSubscriptionFor(Branded.id)) {

                        SubscriptionStatusResult.ACTIVE

                    } else {

                        SubscriptionStatusResult.NEED_RENEW
                    }
                }.onErrorReturn {

                    if (it is HttpException) {

                        if (it.code() == 404) {

                            SubscriptionStatusResult.NONE

                        } else {

                            SubscriptionStatusResult.UNKNOWN
                        }

                    } else {

                        SubscriptionStatusResult.UNKNOWN
                    }
                }
    }

    /**
     * The pending purchase data and user are saved before any request and cleared only when the
     * client answers.
     */
    fun purchase(subscriptionUser: SubscriptionUser, purchaseData: PurchaseData, callback: ((Result<PurchaseResult>) -> Unit)) {

        val subscriptionPurchase = SubscriptionPurchase.forPurchasing(subscriptionUser, toBillingJson(purchaseData))

        VHXApplication.preferences.pendingSubscriptionPurchaseData = purchaseData
        VHXApplication.preferences.pendingSubscriptionUser = subscriptionUser

        val failSubscription = VHXApplication.preferences.failSubscription

        // A stored failure name short-circuits the purchase with that result
        if (!failSubscription.isNullOrEmpty()) {

            // Case-insensitive match, so "payment_required" selects PAYMENT_REQUIRED; a name that
            // matches no value gives NetworkError.
            val failedResult = PurchaseResult.values().find { purchaseResult -> purchaseResult.name.equals(failSubscription, true) }
            val failedCallbackResult: Result<PurchaseResult> = if (failedResult != null) Result.Completed(failedResult) else Result.NetworkError()

            debugLog("Failure result: ${failedCallbackResult::class.java.simpleName}($failedResult)")

            callback(failedCallbackResult)

            return
        }

        // Captured before the request, so the check below sees the login state from before this
        // purchase's response is stored.
        val wasLoggedIn = VHXApplication.preferences.isLoggedIn

        client.purchase(subscriptionPurchase) { requestResult ->

            VHXApplication.preferences.pendingSubscriptionPurchaseData = null
            VHXApplication.preferences.pendingSubscriptionUser = null

            // The caller is told first; analytics and Amazon fulfillment follow only on success.
            callback(parsePurchaseResponse(requestResult))

            if (requestResult is SubscriptionClient.RequestResult.Success) {

                if (!wasLoggedIn) {

                    AnalyticsClient.sendEvent(PlatformEventType.ACCOUNT_CREATED)
                    AnalyticsClient.sendEvent(PlatformEventType.AUTHENTICATION)
                }

                if (VHXApplication.wasInstalledFromAmazon) {

                    // Amazon fulfillment is reported only after the backend accepted the purchase.
                    AmazonSubscriptionHandler.notifyFulfillment(purchaseData)
                }
            }
        }
    }

    fun createFreeAccount(subscriptionUser: SubscriptionUser, callback: ((Result<PurchaseResult>) -> Unit)) {

        val subscriptionPurchase = SubscriptionPurchase.forFreeAccount(subscriptionUser)

        client.purchase(subscriptionPurchase) { requestResult ->

            val wasLoggedIn = VHXApplication.preferences.isLoggedIn

            callback(parsePurchaseResponse(requestResult))

            if (requestResult is SubscriptionClient.RequestResult.Success) {

                AnalyticsClient.sendEvent(PlatformEventType.REGISTRATION_COMPLETED)

                if (!wasLoggedIn) {

                    AnalyticsClient.sendEvent(PlatformEventType.ACCOUNT_CREATED)
                    AnalyticsClient.sendEvent(PlatformEventType.AUTHENTICATION)
                }
            }
        }
    }

    /**
     * Looks up the customer by billing data; on success parsePurchaseResponse stores the returned
     * token and profile.
     */
    fun restore(purchaseData: PurchaseData, callback: ((Result<PurchaseResult>) -> Unit)) {

        client.findCustomerByBilling(SubscriptionPurchase.forRestoring(toBillingJson(purchaseData))) { requestResult ->

            callback(parsePurchaseResponse(requestResult))

            if (requestResult is SubscriptionClient.RequestResult.Success) {

                AnalyticsClient.sendEvent(PlatformEventType.AUTHENTICATION)
            }
        }
    }

    /**
     * The callback runs only on success with a non-null email; in every other case it is never
     * called.
     */
    fun getPurchaseEmail(purchaseData: PurchaseData, callback: (String) -> Unit) {

        client.findCustomerByBilling(SubscriptionPurchase.forRestoring(toBillingJson(purchaseData))) { requestResult ->

            if (requestResult is SubscriptionClient.RequestResult.Success) {

                requestResult.value?.email?.let { email -> callback(email) }
            }
        }
    }

    /**
     * Passes the built credentials and status URI straight to the client, with no polling or
     * result mapping.
     */
    fun checkAuthenticationStatus(subscriptionUser: SubscriptionUser, statusURI: String, callback: (SubscriptionClient.RequestResult<OAuthToken>) -> Unit) {

        client.checkAuthenticationStatus(subscriptionAuthenticationFromUser(subscriptionUser), statusURI, callback)
    }

    /**
     * Starts the store purchase through the handler; the backend call comes later via purchase.
     */
    fun buy(subscriptionId: String, paymentListener: PaymentListener) {

        subscriptionHandler.buy(subscriptionId, paymentListener)
    }

    /**
     * Parsed from preferences on every read; a missing or unparseable step falls back to Start,
     * and setting a step serializes it into preferences.
     */
    var currentSubscriptionStep: SubscriptionStep<AbstractStepView>
        get() = SubscriptionStep.SerializedStep.fromJson(VHXApplication.preferences.subscriptionStep)
                ?.let { serializedStep ->

                    serializedStep.parseStep(this)

                } ?: SubscriptionStep.Start(this)

        set(step) {
            VHXApplication.preferences.subscriptionStep = step.serialize()
        }

    fun startCheckingAuthenticationStatus(subscriptionUser: SubscriptionUser, statusURI: String, callback: (Boolean) -> Unit) {

        // A running check is cancelled first; the new one starts once cancellation completes
        authenticationStatusThread?.let { authThread ->

            authThread.cancel {

                // Created inside the cancel callback, so the old and new checks never run at the
                // same time.
                authenticationStatusThread = AuthenticationStatusThread(this, subscriptionUser, statusURI, callback)
                authenticationStatusThread?.start()
            }

        } ?: run {

            authenticationStatusThread = AuthenticationStatusThread(this, subscriptionUser, statusURI, callback)
            authenticationStatusThread?.start()
        }
    }

    fun stopCheckingAuthentication() {

        // The cancelled thread stays referenced, so a later start cancels it again before
        // replacing it.
        authenticationStatusThread?.cancel { }
    }

    fun destroy() {

        authenticationStatusThread?.cancel { }

        // Cancels polling before releasing the handler.
        subscriptionHandler.onDestroy()
    }

    /**
     * Success stores each non-null field of the returned customer and reports SUCCESS even when
     * the body is null; HTTP errors map 404 to NOT_FOUND, 402 to PAYMENT_REQUIRED and any other
     * code to UNKNOWN_ERROR.
     */
    private fun parsePurchaseResponse(requestResult: SubscriptionClient.RequestResult<CustomerWithOAuth>): Result<PurchaseResult> {

        val result: Result<PurchaseResult>

        if (requestResult is SubscriptionClient.RequestResult.Success) {

            requestResult.value?.let { customer ->

                customer.oAuthToken?.let { token ->
                    VHXApplication.preferences.privateOAuthToken = token
                }

                customer.name?.let { name ->
                    VHXApplication.preferences.userName = name
                }

                customer.email?.let { email ->
                    VHXApplication.preferences.userEmail = email
                }

                // Stored as text, so a numeric id of 42 becomes "42".
                customer.id?.let { id ->
                    VHXApplication.preferences.userId = id.toString()
                }
            }

            result = Result.Completed(PurchaseResult.SUCCESS)

        } else if (requestResult is SubscriptionClient.RequestResult.Failed) {

            val resultValue = when (requestResult.error.response?.code) {
                404 -> PurchaseResult.NOT_FOUND
                402 -> PurchaseResult.PAYMENT_REQUIRED
                else -> PurchaseResult.UNKNOWN_ERROR
            }

            result = Result.Completed(resultValue)

        } else {

            result = Result.NetworkError()
        }

        return result
    }

    /**
     * Combines the user's email and password with the branded client id and secret.
     */
    private fun subscriptionAuthenticationFromUser(subscriptionUser: SubscriptionUser): SubscriptionAuthentication {

        return SubscriptionAuthentication(subscriptionUser.email, subscriptionUser.password, Branded.clientId, Branded.clientSecret)
    }

    /**
     * Google billing uses package name, product id and purchase token; Amazon billing uses
     * purchase token, Amazon user id and marketplace.
     */
    private fun toBillingJson(purchaseData: PurchaseData): JSONModel {

        return if (!VHXApplication.wasInstalledFromAmazon) {

            GoogleSubscriptionBilling(purchaseData.packageName, purchaseData.productId, purchaseData.purchaseToken)

        } else {

            AmazonSubscriptionBilling(purchaseData.purchaseToken, purchaseData.amazonUserId, purchaseData.amazonMarketPlace)
        }
    }

    /**
     * Completed carries the flow's outcome; NetworkError carries nothing.
     */
    sealed class Result<T> {
        class Completed<T>(val value: T) : Result<T>()
        class NetworkError<T> : Result<T>()
    }

    /**
     * UNKNOWN is produced only by the reactive isSubscriber.
     */
    enum class SubscriptionStatusResult {
        ACTIVE, NEED_RENEW, UNKNOWN, NONE
    }

    enum class PurchaseResult {
        SUCCESS, PAYMENT_REQUIRED, NOT_FOUND, UNKNOWN_ERROR
    }

    enum class AuthenticationResult {
        SUCCESS, MAGIC_LINK, UNAUTHORIZED, FAILED
    }

    companion object {

        /**
         * On TV the dialog is shown only when context is a TvHomeActivity; otherwise nothing
         * appears and onDismissListener is never called.
         */
        fun showSubscriptionExpiredMessage(context: Context, onDismissListener: (DialogInterface) -> Unit = {}) {
            when (Device.type) {

                Device.Type.TV -> {

                    (context as? TvHomeActivity)?.let { tvHomeActivity ->

                        TvFullScreenDialog()
                                .setTitle(R.string.general_renew_message_tv_text)
                                .setupCancelButton(R.string.general_ok_button)
                                .setOnDismissListener {
                                    onDismissListener.invoke(it)
                                }
                                .show(tvHomeActivity.supportFragmentManager)
                    }
                }

                else -> {

                    // The OK button has a null listener, so it just dismisses the dialog, which
                    // still triggers onDismissListener.
                    AlertDialog.Builder(context, R.style.ThemedDialog)
                            .setMessage(R.string.general_renew_message_text_sign_in_only)
                            .setPositiveButton(R.string.general_ok_button, null)
                            .setOnDismissListener {
                                onDismissListener.invoke(it)
                            }
                            .show()
                }
            }
        }
    }
}
