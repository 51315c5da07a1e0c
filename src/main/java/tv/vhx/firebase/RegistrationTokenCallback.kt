package tv.vhx.firebase

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import tv.vhx.extension.debugLog

/** The push service's answer to a token upload: only logged, the token is sent again when it changes. */
class RegistrationTokenCallback : Callback<Unit> {

    override fun onResponse(call: Call<Unit>, response: Response<Unit>) {
        // Every status, error ones included, is only logged; nothing here retries.
        debugLog("Push token sent: HTTP ${response.code()}")
    }

    override fun onFailure(call: Call<Unit>, t: Throwable) {
        // Logged only when Branded.debug is set.
        debugLog("Push token not sent", t)
    }
}
