package tv.vhx.api.legacy.retrofit

import com.google.gson.JsonParseException
import tv.vhx.api.RestClient

/** A failed request: the server's response and body when there was one, else the network error. */
class RetrofitError(val response: okhttp3.Response?, private val body: String?, cause: Throwable?) :
    RuntimeException(response?.let { "HTTP ${it.code}" } ?: cause?.message, cause) {

    /** The error body parsed as the given model, or null when there is none or it is no JSON. */
    fun <T> bodyAs(type: Class<T>): T? = body?.let {
        // Uses RestClient's base Gson settings. A malformed body gives null instead of throwing.
        try { RestClient.getBaseGsonBuilder().create().fromJson(it, type) } catch (e: JsonParseException) { null }
    }
}
