/*
 * Polls the authentication status endpoint every 5 seconds on its own thread. Polling ends when a
 * non-202 success stores the OAuth token and promotes the pending user id, or when cancel is
 * called. Failed and NetworkError results report false to the callback but do not stop the loop.
 */
package tv.vhx.api.subscription

import java.net.HttpURLConnection
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.subscription.SubscriptionUser

class AuthenticationStatusThread(private val subscriptionManager: SubscriptionManager, private val subscriptionUser: SubscriptionUser, private val statusUrl: String, private val callback: (success: Boolean) -> Unit) : Thread() {
	/**
	 * Volatile so that the loop sees writes made by cancel and by the result callback.
	 */
	@Volatile
	private var canceled = false

	private var onCanceled: (() -> Unit)? = null

	override fun run() {
		while (!canceled) {
			subscriptionManager.checkAuthenticationStatus(subscriptionUser, statusUrl) { result ->
				when (result) {
					is SubscriptionClient.RequestResult.Success -> {
						// A 202 response means authentication is not finished yet, so nothing is
						// stored and polling continues.
						if (result.response.code != HttpURLConnection.HTTP_ACCEPTED) {
							VHXApplication.preferences.privateOAuthToken = result.value
							VHXApplication.preferences.userId = VHXApplication.preferences.pendingUserId
							VHXApplication.preferences.pendingUserId = null
							AnalyticsClient.sendEvent(PlatformEventType.AUTHENTICATION)
							canceled = true
							callback.invoke(true)
						}
					}
					is SubscriptionClient.RequestResult.Failed -> {
						callback.invoke(false)
					}
					is SubscriptionClient.RequestResult.NetworkError -> {
						callback.invoke(false)
					}
				}
			}

			sleep(5000)
		}
		// The handler is read under the same lock cancel uses, so a handler stored by cancel is
		// run here once the loop exits.
		synchronized(this) { onCanceled }?.invoke()
	}

	@Synchronized
	fun cancel(onCanceled: () -> Unit) {
		// If polling already stopped, through a success or an earlier cancel, the handler runs at
		// once on the caller's thread instead of the polling thread.
		if (canceled) {
			onCanceled.invoke()
		} else {
			this.onCanceled = onCanceled
		}
		canceled = true
	}
}
