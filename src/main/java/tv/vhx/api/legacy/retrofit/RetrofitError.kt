package tv.vhx.api.legacy.retrofit

import tv.vhx.api.RestClient

/** A failed request: the server's response and body when there was one, else the network error. */
class RetrofitError(val response: okhttp3.Response?, private val body: String?, cause: Throwable?) :
    RuntimeException(response?.let { "HTTP ${it.code}" } ?: cause?.message, cause) {

    /** The error body parsed as the given model, or null when there is none. */
    fun <T> bodyAs(type: Class<T>): T? = body?.let { RestClient.getBaseGsonBuilder().create().fromJson(it, type) }
}
