package tv.vhx.api.legacy.retrofit

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** A Retrofit callback in the older two-outcome form: the parsed body and raw response, or a RetrofitError. */
abstract class LegacyCallback<T> : Callback<T> {

    abstract fun success(result: T, response: okhttp3.Response)

    abstract fun failure(error: RetrofitError)

    override fun onResponse(call: Call<T>, response: Response<T>) {
        val body = response.body()
        // A 2xx response with an empty body counts as a failure, so success never receives a null
        // result.
        if (response.isSuccessful && body != null) {
            success(body, response.raw())
        } else {
            // The error body can be read only once. After string() it cannot be read again.
            failure(RetrofitError(response.raw(), response.errorBody()?.string(), null))
        }
    }

    /**
     * Network and parsing errors carry no response, only the throwable.
     */
    override fun onFailure(call: Call<T>, t: Throwable) = failure(RetrofitError(null, null, t))
}
