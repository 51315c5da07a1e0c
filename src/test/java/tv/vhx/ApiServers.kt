package tv.vhx

import android.os.Looper
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Shadows.shadowOf
import stubs.api.ApiServer
import tv.vhx.api.RestClient
import tv.vhx.api.models.authentication.OAuthToken

/** Starts the API server stand-in (stubs/api) on 127.0.0.1 and points the app at it (preferences baseUrl and pushServiceUrl). */
fun startApiServer(): ApiServer = ApiServer().start().also {
    VHXApplication.preferences.baseUrl = it.url
    VHXApplication.preferences.pushServiceUrl = it.url + "api/subscriptions"
    // Runs after the preferences change, so RestClient uses the new URLs.
    RestClient.reset()
}

/** Stores a signed-in user as sign-in does: the token the stand-in gives for the email and password. */
fun signIn(email: String, password: String) {
    val form = FormBody.Builder().add("grant_type", "password").add("username", email).add("password", password).build()
    val request = Request.Builder().url(RestClient.baseUrl() + "oauth/token").post(form).build()
    // A plain OkHttpClient sends no stored token with the request. A response without a body fails
    // here.
    val json = OkHttpClient().newCall(request).execute().use { it.body!!.string() }
    // The app's own Gson setup, so the token's fields are read the way the app reads them.
    VHXApplication.preferences.privateOAuthToken = RestClient.getBaseGsonBuilder().create().fromJson(json, OAuthToken::class.java)
    VHXApplication.preferences.userEmail = email
}

/** Runs the main looper until [done] holds (work handed back from other threads). */
fun idleMainUntil(done: () -> Boolean) {
    // 1500 rounds with a 20 ms sleep each: at least 30 s before giving up.
    repeat(1500) {
        shadowOf(Looper.getMainLooper()).idle()
        // Checked after each idle, so work posted before the check has already run.
        if (done()) return
        Thread.sleep(20)
    }
    throw AssertionError("Timed out waiting on the main looper")
}
