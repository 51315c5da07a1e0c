/*
 * Collects the password for sign-in and offers magic-link and forgot-password alternatives. The
 * continue, magic-link and forgot-password buttons share a one-second debounced click path into
 * onButtonPressed. onButtonPressed identifies the tapped view and hands an Option to
 * onOptionSelected. Every text change and every validator run re-enables or disables continue
 * based on Password.isValidPassword. Typed text is mirrored into passwordTextView, which the
 * show-password checkbox fades in and out. Pressing Done on the keyboard clicks continue
 * programmatically.
 */
package tv.vhx.ui.subscription.stepviews.signin

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.view.isGone
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.subscription.Password
import tv.vhx.extension.onClick
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.ui.subscription.utils.LineEditText
import tv.vhx.ui.subscription.utils.dismissKeyboardOnTouchFor

/**
 * Handles "sign in with password" step.
 */
class SignInPasswordStepView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AbstractStepView(context, attrs, defStyleAttr) {

    /**
     * Result of this step: only SignInWithPassword carries data, the entered password; the others
     * are markers, and a new instance is built for each tap.
     */
    sealed class Option {
        class SignInWithPassword(val password:String): Option()
        class SignInWithMagicLink : Option()
        class ForgotPassword : Option()

    }

    override val screen: Screen get() = Screen.LOGIN

    /**
     * These views are assigned in createContentView and stay null before it runs or when the
     * layout lacks the matching id.
     */
    var passwordField: LineEditText? = null
    var continueButton: View? = null
    private var magicLinkButton:View? = null
    var forgotPasswordButton: TextView? = null
    var showPasswordCheckbox: CheckBox? = null
    var passwordTextView: TextView? = null

    /**
     * Receives the option the user picked; while null, button taps are ignored.
     */
    var onOptionSelected: ((Option)->Unit)? = null

    override fun createContentView(container: ViewGroup) {

        View.inflate(context, R.layout.subscription_sign_in_password_layout, container)
        forgotPasswordButton = findViewById<TextView>(R.id.sign_in_forgot_password_button)?.apply {
            // The button is disabled for a second after each tap, so repeated taps within that
            // window do not fire twice.
            onClick(TimeUnit.SECONDS.toMillis(1)) { onButtonPressed(this@apply)  }
        }
        continueButton = findViewById<View>(R.id.sign_in_password_continue)?.apply {
            onClick(TimeUnit.SECONDS.toMillis(1)) {
                onButtonPressed(this@apply)
            }
        }
        // All three buttons pass themselves to onButtonPressed, which tells them apart by
        // comparing against these stored fields.
        magicLinkButton = findViewById<View>(R.id.sign_in_password_magic_link_button)?.apply {
            onClick(TimeUnit.SECONDS.toMillis(1)) { onButtonPressed(this@apply) }
        }
        passwordField = findViewById<LineEditText>(R.id.sign_in_password_field)?.apply {
            stepRootView?.dismissKeyboardOnTouchFor(listOf(editText))

            setValidateWhileEditing(false)
            // Besides returning the validity check, the validator refreshes the continue button,
            // so any validation run keeps the button in sync.
            setTextValidator {
                updateContinueButtonState()
                Password.isValidPassword(it)
            }
            // Each keystroke both refreshes the button and copies the text into passwordTextView,
            // the plain-text copy shown when the checkbox is checked.
            setOnTextChangedAction {
                updateContinueButtonState()
                passwordTextView?.text = it
            }
            // The focus listener is installed only once an editor action fires and is replaced on
            // every action; after that, any focus gain or loss schedules a scroll to the top 500
            // ms later.
            setOnEditingDoneAction { _, actionId ->
                // Scroll content view when text view gets the focus
                editText.setOnFocusChangeListener { _, _ ->
                    handler.postDelayed({
                        scrollToY(0)
                    }, 500)
                }

                // Done on keyboard pressed?
                var wasHandled = false
                // Only Done is consumed; callOnClick runs the continue button's click listener as
                // a tap would, and returning false leaves other actions to the system.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Continue to sign in.
                    continueButton?.callOnClick()
                    wasHandled = true
                }
                wasHandled
            }
        }
        passwordTextView = findViewById(R.id.sign_in_password_textview)
        showPasswordCheckbox = findViewById<CheckBox>(R.id.sign_in_show_password_checkbox)?.apply {
            setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {
                    passwordTextView?.run {
                        animate()
                                .alpha(1f)
                                .setDuration(300)
                                .withStartAction {
                                    // Made visible at the start so the view is laid out while its
                                    // alpha rises from its current value to 1.
                                    isGone = false
                                }
                                .withEndAction {
                                    alpha = 1f
                                }
                                .start()
                    }
                } else if (!isChecked) {
                    passwordTextView?.run {
                        animate()
                                .alpha(0f)
                                .setDuration(300)
                                .withEndAction {
                                    alpha = 0f
                                    // Gone after the fade so the hidden copy of the password no
                                    // longer takes layout space.
                                    isGone = true
                                }
                                .start()
                    }
                }
            }
        }
        // The listener is already attached, so this runs the hide animation only if the checkbox
        // was checked; setting an unchanged state fires no callback.
        showPasswordCheckbox?.isChecked = false
        setTitle(R.string.subscription_sign_in_title_text)

        // Sets the initial button state from whatever text the field starts with.
        updateContinueButtonState()
    }

    private fun updateContinueButtonState() {
        continueButton?.isEnabled = Password.isValidPassword(passwordField?.text)
    }

    internal fun onButtonPressed(target: View) {
        when (target) {
            continueButton -> {
                val text = passwordField?.text
                // Success needs non-null text and a passing validate(); otherwise validate() runs
                // again so the field can show its invalid state even when the text is null.
                if (text != null && true == passwordField?.validate()) {
                    onOptionSelected?.invoke(Option.SignInWithPassword(text))
                } else {
                    passwordField?.validate()
                }
            }
            magicLinkButton -> {
                onOptionSelected?.invoke(Option.SignInWithMagicLink())
            }
            forgotPasswordButton -> {
                onOptionSelected?.invoke(Option.ForgotPassword())
            }
        }
    }
}
