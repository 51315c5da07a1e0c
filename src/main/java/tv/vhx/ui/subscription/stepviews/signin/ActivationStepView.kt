/*
 * Shows the check-your-email step: title and layout, a send-again button that calls
 * onSendEmailAgain, and an email-sent label that the owning step reveals after resending. The
 * button is wired through the onClick extension with SEND_AGAIN_THROTTLE as its throttle argument.
 */
package tv.vhx.ui.subscription.stepviews.signin

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.extension.onClick
import tv.vhx.ui.subscription.stepviews.AbstractStepView

/** "Check your email": the magic link was sent; it can be sent again. */
class ActivationStepView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AbstractStepView(context, attrs, defStyleAttr) {

    var onSendEmailAgain: (() -> Unit)? = null

    override val screen: Screen get() = Screen.ACTIVATION

    override fun createContentView(container: ViewGroup) {
        View.inflate(context, R.layout.subscription_activation_layout, container)
        findViewById<View>(R.id.activation_send_email_button).onClick(SEND_AGAIN_THROTTLE) { onSendEmailAgain?.invoke() }
        setTitle(R.string.subscription_activation_title_text)
    }

    /**
     * Once shown, the label stays visible. Nothing here hides it again.
     */
    fun showEmailSent() {
        findViewById<View>(R.id.activation_email_sent_label).visibility = View.VISIBLE
    }

    companion object {
        /**
         * Milliseconds passed as the send-again button's throttle.
         */
        const val SEND_AGAIN_THROTTLE = 5000L
    }
}
