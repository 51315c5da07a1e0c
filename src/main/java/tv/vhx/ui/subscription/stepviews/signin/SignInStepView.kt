/*
 * Collects the email address for sign-in. The field is prefilled from the stored subscription
 * email, and continue is enabled only while the text passes isEmail(). A one-second debounced
 * continue tap, or Done with a valid email, goes to onButtonPressed. onButtonPressed writes the
 * email back to preferences before invoking onDoneWithEmail. Invalid input only triggers
 * validate() on the field.
 */
package tv.vhx.ui.subscription.stepviews.signin

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.extension.isEmail
import tv.vhx.extension.onClick
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.ui.subscription.utils.LineEditText
import tv.vhx.ui.subscription.utils.dismissKeyboardOnTouchFor

/**
 * Handles "sign in" step.
 */
class SignInStepView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AbstractStepView(context, attrs, defStyleAttr) {

    override val screen: Screen get() = Screen.LOGIN_EMAIL_INPUT

    var emailField: LineEditText? = null
    var continueButton: View? = null

    /**
     * Receives the accepted email; the email is saved to preferences even when this is null.
     */
    var onDoneWithEmail:((email:String)->Unit)? = null

    override fun createContentView(container: ViewGroup) {
        View.inflate(context, R.layout.subscription_signin_layout, container)
        continueButton = findViewById<View>(R.id.signin_continue)?.apply {
            onClick(TimeUnit.SECONDS.toMillis(1)) { onButtonPressed(this@apply) }
        }
        emailField = findViewById<LineEditText>(R.id.signin_email)?.apply {
            stepRootView?.dismissKeyboardOnTouchFor(listOf(editText))
            // Reads the same preference saveSubscriptionEmail writes, so the last submitted
            // address reappears the next time this step is shown.
            editText?.setText(VHXApplication.preferences.subscriptionEmail)
            // Refreshes the continue button on every validator run, then reports whether the text
            // is an email.
            setTextValidator {
                updateContinueButtonState()
                it.isEmail()
            }
            setOnTextChangedAction {
                updateContinueButtonState()
            }
            setOnEditingDoneAction { _, actionId ->
                // Scroll content view when text view gets the focus
                editText.setOnFocusChangeListener { _, _ ->
                    handler.postDelayed({
                        scrollToY(0)
                    }, 500)
                }

                // Done on keyboard pressed?
                var wasHandled = false
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Calls onButtonPressed directly, skipping the click listener and its
                    // debounce; the !! throws if the layout has no signin_continue view.
                    if (emailField?.text.isEmail()) {
                        onButtonPressed(continueButton!!)
                    } else {
                        emailField?.validate()
                    }
                    // Done is consumed whether or not the email was valid.
                    wasHandled = true
                }
                wasHandled
            }
            setValidateWhileEditing(false)
        }

        setTitle(R.string.subscription_sign_in_title_text)

        // With a valid prefilled email the button starts enabled.
        updateContinueButtonState()
    }

    private fun saveSubscriptionEmail() {
        VHXApplication.preferences.run {
            // Stores the field's current text, which is null when the field view was not found.
            subscriptionEmail = emailField?.text
        }
    }

    private fun updateContinueButtonState() {
        continueButton?.isEnabled = emailField?.text.isEmail()
    }

    internal fun onButtonPressed(target: View) {
        when (target) {
            continueButton -> {
                emailField?.text.let {
                    if (it.isEmail()) {
                        // The email is saved before the callback, so it is stored even if the
                        // callback moves the flow on; the !! assumes isEmail() passes only for
                        // non-null text.
                        saveSubscriptionEmail()
                        onDoneWithEmail?.invoke(it!!)
                    } else {
                        emailField?.validate()
                    }
                }
            }
        }
    }
}
