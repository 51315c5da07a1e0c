/*
 * Wraps the legacy and public API calls for subscription login, purchase and authentication
 * polling, and turns each callback outcome into a RequestResult. CallbackWrapper maps a success to
 * Success with its Response. It maps a failure to Failed when the error carries an HTTP response,
 * and to NetworkError when it does not. Response headers are flattened into a map. Request bodies
 * are JSON encoded as UTF-8, and emails placed in request paths are lowercased and percent-encoded
 * first.
 */
package tv.vhx.api.subscription

import android.content.Context
import io.reactivex.Single
import java.nio.charset.Charset
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.Response
import tv.vhx.api.BrandedLogin
import tv.vhx.api.RestClient
import tv.vhx.api.legacy.retrofit.LegacyCallback
import tv.vhx.api.legacy.retrofit.RetrofitError
import tv.vhx.api.models.Customer
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.api.models.subscription.SubscriptionAuthentication
import tv.vhx.api.models.subscription.SubscriptionPurchase
import tv.vhx.branded.BrandedManager

class SubscriptionClient(val context: Context, val productId: Long) {
	/**
	 * headers is null for NetworkError and for a Failed result whose error has no response.
	 */
	sealed class RequestResult<T>(val headers: Map<String, String>? = null) {
		class Success<T>(val value: T, val response: Response) : RequestResult<T>(parseHeaders(response.headers))
		class Failed<T>(val error: RetrofitError) : RequestResult<T>(parseHeaders(error.response?.headers))
		class NetworkError<T> : RequestResult<T>()

		companion object {
			/**
			 * A null error also becomes NetworkError.
			 */
			fun <T> fromError(retrofitError: RetrofitError?): RequestResult<T> {
				return if (retrofitError?.response != null) {
					Failed(retrofitError)
				} else {
					NetworkError()
				}
			}

			fun parseHeaders(headers: Headers?): Map<String, String>? {
				headers ?: return null
				// When a header name repeats, only its last value is kept.
				val map = mutableMapOf<String, String>()
				(0 until headers.size).forEach { map[headers.name(it)] = headers.value(it) }
				return map
			}
		}
	}

	fun checkAccountStatus(email: String?, callback: (RequestResult<BrandedLogin>) -> Unit) {
		// A null email stays null after encode.
		RestClient.getLegacyPublicApiServices().checkAccountStatus(encode(email)).enqueue(CallbackWrapper(callback))
	}

	fun checkSubscriptionStatus(email: String?, callback: (RequestResult<Customer>) -> Unit) {
		RestClient.getLegacyPublicApiServices().checkCustomerStatus(encode(email)).enqueue(CallbackWrapper(callback))
	}

	/**
	 * This Single variant sends the email as given, without the lowercasing and escaping that the
	 * callback variant applies.
	 */
	fun checkSubscriptionStatus(email: String): Single<Customer> {
		return RestClient.publicApiService().checkCustomerStatus(email)
	}

	fun authenticate(subscriptionAuthentication: SubscriptionAuthentication?, callback: (RequestResult<AuthenticationResponse>) -> Unit) {
		RestClient.authenticate(context, toRequestBody(subscriptionAuthentication?.toJsonFormat())).enqueue(CallbackWrapper(callback))
	}

	fun purchase(subscriptionPurchase: SubscriptionPurchase?, callback: (RequestResult<CustomerWithOAuth>) -> Unit) {
		// Mutates the caller's purchase object before serializing it. A null purchase sends an
		// empty body.
		subscriptionPurchase?.productURI =BrandedManager.getProductURI(productId)
		RestClient.getLegacyPublicApiServices().createCustomer(toRequestBody(subscriptionPurchase?.toJsonFormat()))
			.enqueue(CallbackWrapper(callback))
	}

	fun findCustomerByBilling(subscriptionPurchase: SubscriptionPurchase?, callback: (RequestResult<CustomerWithOAuth>) -> Unit) {
		subscriptionPurchase?.productURI = BrandedManager.getProductURI(productId)
		RestClient.getLegacyPublicApiServices().findCustomerByBilling(toRequestBody(subscriptionPurchase?.toJsonFormat()))
			.enqueue(CallbackWrapper(callback))
	}

	fun checkAuthenticationStatus(subscriptionAuthentication: SubscriptionAuthentication?, authenticationURI: String, callback: (RequestResult<OAuthToken>) -> Unit) {
		RestClient.getLegacyPublicApiServices().checkAuthenticationStatus(authenticationURI, toRequestBody(subscriptionAuthentication?.toJsonFormat()))
			.enqueue(CallbackWrapper(callback))
	}

	private fun toRequestBody(json: String?): RequestBody {
		// A null json produces an empty application/json body rather than failing.
		return RequestBody.create("application/json".toMediaTypeOrNull(), json?.toByteArray(Charset.forName("UTF-8")) ?: ByteArray(0))
	}

	class CallbackWrapper<T>(val callback: (result: RequestResult<T>) -> Unit) : LegacyCallback<T>() {
		/**
		 * The Response is kept so that callers can read its status code, which
		 * AuthenticationStatusThread checks for 202.
		 */
		override fun success(result: T, response: Response) {
			callback(RequestResult.Success(result, response))
		}

		override fun failure(error: RetrofitError) {
			callback(RequestResult.fromError(error))
		}
	}

	// Lowercases the value and percent-encodes reserved characters for use in a request path
	private fun encode(value: String?): String? {
		value ?: return null
		// The percent sign is replaced first so that the escapes added by later replacements are
		// not escaped again. For example, "50%+1" becomes "50%25%2B1". Characters such as @ and .
		// are left unchanged, and both the apostrophe and the left single quote map to %27.
		return value.lowercase()
			.replace("%", "%25")
			.replace("!", "%21")
			.replace("#", "%23")
			.replace("$", "%24")
			.replace("&", "%26")
			.replace("'", "%27")
			.replace("‘", "%27")
			.replace("*", "%2A")
			.replace("+", "%2B")
			.replace("-", "%2D")
			.replace("/", "%2F")
			.replace("=", "%3D")
			.replace("?", "%3F")
			.replace("^", "%5E")
			.replace("_", "%5F")
			.replace("`", "%60")
			.replace("{", "%7B")
			.replace("|", "%7C")
			.replace("}", "%7D")
			.replace("~", "%7E")
	}
}
