/*
 * Runs the sign-in step of the TV subscription flow, where the user types an email and a password
 * into two action views. Every text change rechecks both lengths to enable or disable Continue. A
 * Continue press saves the email, hides the keyboard, then after a short delay shows loading and
 * hands both values to onContinueButtonPressed. showErrorDialog reverses this: it hides loading,
 * can clear the password, and restores the action buttons when the dialog closes. The nested
 * listener classes keep a reference to this view and call its private members directly.
 */
package tv.vhx.ui.subscription.stepviews.signin

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.subscription.Password
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.extension.addOnTextChangedListener
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.ui.subscription.stepviews.AbstractStepView

class TvSignInStepView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AbstractStepView(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Both fields are checked against this length, the email as well as the password.
         */
        const val PASSWORD_MIN_LENGTH = Password.MIN_LENGTH

        /**
         * Milliseconds ContinueClickListener waits after hiding the keyboard before it shows
         * loading and invokes the callback.
         */
        const val KEYBOARD_DISMISS_DELAY = 150L
    }

    /**
     * Used only for its context. If it is null, or that context is not a TvHomeActivity,
     * showErrorDialog shows nothing.
     */
    var subscriptionManager: SubscriptionManager? = null
    var onContinueButtonPressed: ((email: String, password: String) -> Unit)? = null
    var onSignInWithActivationLinkPressed: (() -> Unit)? = null

    override val screen: Screen
        get() = Screen.LOGIN

    /**
     * These properties are initialized in declaration order before the init block runs, so
     * setupViews can use them. Each one is nullable, and every use checks for absence.
     */
    private val emailActionView: TvIasActionView? = findViewById(R.id.signin_email)
    private val passwordActionView: TvIasActionView? = findViewById(R.id.signin_password)
    private val continueActionView: TvIasActionView? = findViewById(R.id.signin_continue)

    init {
        // Listeners are attached before showSignInView runs the first enable check and requests
        // focus.
        setupViews()
        showSignInView()
    }

    override fun createContentView(container: ViewGroup) {
        inflate(context, R.layout.tv_subscription_sign_in_email_password, container)
    }

    private fun setupViews() {
        emailActionView?.findViewById<AppCompatEditText>(R.id.input)?.let { input ->
            input.setText(VHXApplication.preferences.subscriptionEmail)
            input.imeOptions = EditorInfo.IME_ACTION_NEXT or EditorInfo.IME_FLAG_NO_FULLSCREEN
            passwordActionView?.let {
                // Points down-focus at the password action view's id, not at its inner input.
                input.setNextFocusDownId(it.id)
            }
            input.setOnEditorActionListener(EmailEditorActionListener(input, this))
            input.addOnTextChangedListener(afterTextChanged = EmailTextChangedListener(input, this))
        }

        passwordActionView?.findViewById<AppCompatEditText>(R.id.input)?.let { input ->
            input.imeOptions = EditorInfo.IME_ACTION_DONE or EditorInfo.IME_FLAG_NO_FULLSCREEN
            emailActionView?.let {
                input.setNextFocusUpId(it.id)
            }
            input.setOnEditorActionListener(PasswordEditorActionListener(input, this))
            // Password edits update the button at once. Email edits go through a posted update
            // instead.
            input.addOnTextChangedListener(afterTextChanged = { _, _, _, _ -> updateContinueButtonState() })
        }

        continueActionView?.setOnClickListener(ContinueClickListener(this))
    }

    private fun showSignInView() {
        setTitle(context.getString(R.string.subscription_sign_in_title_text))
        setDescription(context.getString(R.string.subscription_sign_in_activation_password_description_text))
        emailActionView?.isEditable = true
        passwordActionView?.isEditable = true
        continueActionView?.apply {
            visibility = View.VISIBLE
            updateContinueButtonState()
        }

        // Posted so focus is requested only after the view has been laid out.
        emailActionView?.post { emailActionView?.requestFocus() }

    }

    private fun saveSubscriptionEmail() {
        VHXApplication.preferences.subscriptionEmail =
            emailActionView?.findViewById<AppCompatEditText>(R.id.input)?.text.toString()
    }

    /**
     * Check if the text is at least [PASSWORD_MIN_LENGTH] characters long.
     *
     * If it is, unlock the Continue button.
     */
    private fun updateContinueButtonState() {
        // Continue is enabled only when both fields reach the minimum. For example, with a minimum
        // of 6, a 5-character email keeps it disabled whatever the password length.
        val canEnableSignIn = emailActionView.hasMinimumLength && passwordActionView.hasMinimumLength
        continueActionView?.let {
            it.isEnabled = canEnableSignIn
            // Making the button unfocusable while disabled lets D-pad navigation skip it.
            it.isFocusable = canEnableSignIn
        }
    }

    private val TvIasActionView?.hasMinimumLength: Boolean
        get() = this?.findViewById<AppCompatEditText>(R.id.input)?.text?.length ?: 0 >= PASSWORD_MIN_LENGTH

    fun showErrorDialog(
            clearPassword: Boolean = false,
            setup: TvFullScreenDialog.() -> Unit
    ) {
        // Loading is hidden before the dialog appears, so the dialog never sits over the spinner.
        hideLoading()
        TvFullScreenDialog()
                .apply(setup)
                .setOnDismissListener {
                    if (clearPassword) {
                        // Clearing the text fires the password text listener, which disables
                        // Continue again.
                        passwordActionView?.findViewById<AppCompatEditText>(R.id.input)?.text?.clear()
                        passwordActionView?.requestFocus()
                    }
                    // Runs on every dismiss, whether or not the password was cleared.
                    showActionButtons()
                }
                .show((subscriptionManager?.context as? TvHomeActivity ?: return).supportFragmentManager)

    }

    /**
     * The listener for the "next" button on the soft keyboard
     */
    internal class EmailEditorActionListener(
            private val input: AppCompatEditText,
            private val view: TvSignInStepView
    ): TextView.OnEditorActionListener {

        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            when (actionId) {
                EditorInfo.IME_ACTION_NEXT -> {
                    // If the short email's input has lost focus, focus is restored in a posted
                    // call and the button state is rechecked.
                    if (!with(view) { emailActionView.hasMinimumLength }) {
                        if (!input.hasFocus()) {
                            input.post {
                                input.requestFocus()
                                view.updateContinueButtonState()
                            }

                        }
                    }
                    // NEXT is consumed only while the email is too short; a long enough email lets
                    // the default action move focus on to the password.
                    return !with(view) { emailActionView.hasMinimumLength }
                }
            }

            // Other action ids are left to the default handling.
            return false
        }

    }

    /**
     * The listener for the "done" button on the soft keyboard
     */
    internal class PasswordEditorActionListener(
            private val input: AppCompatEditText,
            private val view: TvSignInStepView
    ): TextView.OnEditorActionListener {

        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    // A short password pulls focus back to its input if it has lost it.
                    if (!with(view) { passwordActionView.hasMinimumLength }) {
                        if (!input.hasFocus()) {
                            input.requestFocus()
                            view.updateContinueButtonState()
                        }
                    }
                    // DONE is always consumed, so the keyboard never submits. The user must press
                    // Continue.
                    return true
                }
            }
            return false
        }

    }

    /**
     * The listener that fires every time there's new text added or removed from the email field.
     */
    internal class EmailTextChangedListener(
            private val input: AppCompatEditText,
            private val view: TvSignInStepView
            ): (CharSequence?, Int, Int, Int) -> Unit {

        /**
         * The change details are ignored. The posted recheck runs after the edit has been applied
         * to the field.
         */
        override fun invoke(text: CharSequence?, start: Int, before: Int, count: Int) {
            view.post {
                view.updateContinueButtonState()
            }
        }
    }

    /**
     * The listener for interaction with the continue button.
     */
    internal class ContinueClickListener(private val view: TvSignInStepView): View.OnClickListener {

        override fun onClick(v: View?) {
            // Both values are read at click time, so the delayed callback gets what was typed at
            // the press.
            val email = view.emailActionView?.findViewById<AppCompatEditText>(R.id.input)?.text.toString()
            val password = view.passwordActionView?.findViewById<AppCompatEditText>(R.id.input)?.text.toString()

            // The email is saved before sign-in runs, so it is kept even if the attempt fails.
            view.saveSubscriptionEmail()

            // Dismiss the keyboard.
            v?.let {
                (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                        ?.hideSoftInputFromWindow(it.windowToken, 0)
            }

            // Loading appears and the credentials go out only after the keyboard-dismiss delay.
            view.postDelayed({
                view.showLoading()

                view.onContinueButtonPressed?.invoke(email, password)

            }, KEYBOARD_DISMISS_DELAY)
        }
    }

}
