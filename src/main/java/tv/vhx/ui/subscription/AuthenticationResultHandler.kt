/*
 * Handles the result of an authentication request for a subscription step, then passes that same
 * result to the supplied callback. A completed result picks navigation or feedback by its value,
 * and a network error shows the view's network error.
 */
package tv.vhx.ui.subscription

import tv.vhx.R
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ToastHelper

internal class AuthenticationResultHandler(internal val step: SubscriptionStep<*>, private val email: String, private val callback: (SubscriptionManager.Result<SubscriptionManager.AuthenticationResult>) -> Unit) : (SubscriptionManager.Result<SubscriptionManager.AuthenticationResult>) -> Unit {
    override fun invoke(authResult: SubscriptionManager.Result<SubscriptionManager.AuthenticationResult>) {

        // Hidden before branching, so loading ends whichever way the result goes.
        step.view?.hideLoading()

        when (authResult) {
            is SubscriptionManager.Result.Completed -> {
                when (authResult.value) {
                    SubscriptionManager.AuthenticationResult.SUCCESS -> {
                        if (Branded.isAvod) {
                            val user = SubscriptionUser(email = email)
                            // For AVOD brands the subscriber lookup is only started here, and its
                            // answer goes to SubscriberLookupCallback. The navigation on the next
                            // line does not depend on that answer.
                            step.subscriptionManager.isSubscriber(email, SubscriberLookupCallback(this, user))
                        }
                        step.goToFinishOrSuccess()
                    }

                    SubscriptionManager.AuthenticationResult.MAGIC_LINK -> {
                        // An Activation step only changes its send-email state. Any other step
                        // moves on: a sign-up step on TV goes to TvSignIn, and every other case
                        // goes to Activation.
                        if (step is SubscriptionStep.Activation) {
                            step.changeSendEmailState()
                        } else {
                            if (step is SubscriptionStep.SignUp && Device.type == Device.Type.TV) {
                                step.goNext(SubscriptionStep.TvSignIn(step.subscriptionManager, step))
                            } else {
                                step.goNext(SubscriptionStep.Activation(step.subscriptionManager, step))
                            }
                        }
                    }

                    SubscriptionManager.AuthenticationResult.UNAUTHORIZED -> {
                        // The incorrect password toast is not shown on TV
                        if (Device.type != Device.Type.TV) {
                            ToastHelper.showToast(step.context, R.string.subscription_sign_in_incorrect_password_error)
                        }
                    }

                    else -> {
                        // Completed values other than the three handled above are shown as a
                        // no-connection message.
                        step.view?.showMessage(R.string.general_no_connection_error, step.tvFragmentManager)
                    }
                }
            }

            is SubscriptionManager.Result.NetworkError -> {
                step.view?.showNetworkError()
            }
        }

        // Runs after the UI handling for both result kinds, so the caller gets the result even
        // after navigation has started.
        callback.invoke(authResult)
    }
}
