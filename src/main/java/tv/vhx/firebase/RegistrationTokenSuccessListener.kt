/*
 * Sends the Firebase registration token to the push service URL stored in preferences, as a form
 * map with the brand's product id and the stored user id. The same token is also registered with
 * the analytics client.
 */
package tv.vhx.firebase

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.InstanceIdResult
import java.util.HashMap
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.util.Branded

/**
 * Send our push notification token to the API server.
 */
object RegistrationTokenSuccessListener : OnSuccessListener<InstanceIdResult> {

    override fun onSuccess(instanceIdResult: InstanceIdResult) {
        val token = HashMap<String, String>()
        token["device_token"] = instanceIdResult.token
        token["product_id"] = Branded.id.toString()
        token["user_id"] = VHXApplication.preferences.userIdOrNone

        // The request is only queued here. RegistrationTokenCallback handles the response later,
        // so the analytics call below runs whatever the outcome.
        RestClient.getLegacyPublicApiServices().sendPushToken(VHXApplication.preferences.pushServiceUrl, token).enqueue(RegistrationTokenCallback())

        AnalyticsClient.registerPushToken(instanceIdResult.token)
    }

}
