/*
 * Collects a new subscriber's name, email, optional password and marketing consent, then hands
 * them to a caller-supplied callback. createContentView inflates the layout, prefills name and
 * email from saved preferences and wires validators and change listeners. Those listeners keep the
 * continue button's enabled state in step with the name and email fields. A press on continue (or
 * finishing password entry) runs onButtonPressed, which validates each field and saves name and
 * email to preferences. It then emits Option.CreateAccount through onSelectedOption.
 * showSettingThingsUpUi and showSuccessUi later swap the title and description text as the flow
 * advances.
 */
package tv.vhx.ui.subscription.stepviews.signup

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.subscription.Password
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.extension.fadeIn
import tv.vhx.extension.fadeOut
import tv.vhx.extension.getValueOrEmpty
import tv.vhx.extension.hideKeyboard
import tv.vhx.extension.isEmail
import tv.vhx.extension.linkify
import tv.vhx.extension.onClick
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.ui.subscription.utils.IconDescriptionButton
import tv.vhx.ui.subscription.utils.LineEditText
import tv.vhx.ui.subscription.utils.dismissKeyboardOnTouchFor
import tv.vhx.util.Branded

class SignUpStepView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : AbstractStepView(context, attrs, defStyleAttr) {

    override val screen: Screen
        get() = Screen.ACCOUNT_CREATION

    /**
     * View references stay null until createContentView binds them; the password pair stays null
     * unless Branded.hasPassword, and every use goes through safe calls.
     */
    var nameField: LineEditText? = null
    var emailField: LineEditText? = null
    var showPasswordCheckbox: CheckBox? = null
    var passwordField: LineEditText? = null
    var passwordTextView: TextView? = null
    var continueButton: IconDescriptionButton? = null
    var marketingOptIn: CheckBox? = null

    /**
     * Receives the result of a successful continue press; if it is unset, a valid press still
     * saves preferences but emits nothing.
     */
    var onSelectedOption: ((Option) -> Unit)? = null

    override fun createContentView(container: ViewGroup) {
        View.inflate(context, R.layout.subscription_new_account_layout, container)

        nameField = findViewById(R.id.new_account_name_field)
        emailField = findViewById(R.id.new_account_email_field)
        // The password field and its show-password checkbox are shown only for brands with
        // passwords; otherwise passwordField stays null and password validation is skipped.
        if (Branded.hasPassword) {
            passwordField = findViewById<LineEditText>(R.id.new_account_password_field).apply {
                setVisibility(View.VISIBLE)
            }
            showPasswordCheckbox = findViewById<CheckBox>(R.id.new_account_show_password_checkbox).apply {
                setVisibility(View.VISIBLE)
            }
        }

        stepRootView?.dismissKeyboardOnTouchFor(listOf(nameField?.editText, emailField?.editText, passwordField?.editText))

        passwordTextView = findViewById(R.id.new_account_password_textview)

        // passwordTextView mirrors the typed password (see the password text-changed action) and
        // is faded in only while the checkbox is checked.
        showPasswordCheckbox?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                passwordTextView?.fadeIn()
            } else if (!isChecked) {
                passwordTextView?.fadeOut()
            }
        }
        // Set after the listener is attached, so any change this causes goes through the fade-out
        // path.
        showPasswordCheckbox?.isChecked = false

        marketingOptIn = findViewById<CheckBox>(R.id.new_account_marketing_opt_in).apply {
            isChecked = VHXApplication.preferences.marketingOptInDefault
            text = VHXApplication.context.getString(R.string.subscription_sign_up_gdpr_notice_text, Branded.name)
        }

        continueButton = findViewById<IconDescriptionButton?>(R.id.new_account_continue_button)?.apply {
            // Passes a one-second value (1000 ms) to the onClick extension along with the handler.
            onClick(TimeUnit.SECONDS.toMillis(1)) {
                onButtonPressed(continueButton)
            }
        }

        // Setup ui specific to AVOD/SVOD
        setTitle(R.string.subscription_sign_up_title_text)
        setDescription(R.string.subscription_sign_up_description_text)
        // The default title set above is replaced for AVOD brands, which also get a create-account
        // button label; the description is the same for both.
        if (Branded.isAvod()) {
            setTitle(R.string.subscription_sign_up_title_text_avod)
            continueButton?.setTitle(context.getString(R.string.subscription_create_account_button))
        }

        nameField?.apply {
            editText?.setText(VHXApplication.preferences.subscriptionName)
            // The validator updates the button state as a side effect before returning its result;
            // here a name is valid when it is not blank.
            setTextValidator {
                updateContinueButtonState()
                !it.isNullOrBlank()
            }
            setOnTextChangedAction { updateContinueButtonState() }
        }?.setValidateWhileEditing(false)

        emailField?.apply {
            editText?.setText(VHXApplication.preferences.subscriptionEmail)
            setTextValidator {
                updateContinueButtonState()
                isEmail(it)
            }
            setOnTextChangedAction {
                updateContinueButtonState()
            }
        }?.setValidateWhileEditing(false)


        passwordField?.apply {
            // Password rules come from Password.isValidPassword; the continue button's enabled
            // state does not depend on them.
            setTextValidator {
                updateContinueButtonState()
                Password.isValidPassword(it)
            }
        }?.setValidateWhileEditing(false)

        passwordField?.apply {
            setOnTextChangedAction {
                passwordTextView?.setText(it)
                updateContinueButtonState()
            }
            // Finishing password entry always attempts the continue action; the keyboard is hidden
            // first only when the password already passes its rule.
            setOnEditingDoneAction { text, _ ->
                if (Password.isValidPassword(text)) {
                    emailField?.editText?.let { editText -> hideKeyboard(editText) }
                }
                onButtonPressed(continueButton)
            }
        }

        // Sets the initial button state from the prefilled name and email, e.g. a saved name and a
        // saved valid email give an enabled button at once.
        updateContinueButtonState()

        findViewById<TextView>(R.id.start_terms_button)?.apply {
            val termsOfServiceUrl = context.getString(R.string.general_terms_of_service_text)
            val cookiePolicyUrl = context.getString(R.string.general_cookie_policy_text)
            val privacyPolicyUrl = context.getString(R.string.general_privacy_policy_text)
            // The three link labels are substituted into the combined terms text, and linkify then
            // finds each label in that text and links it.
            val termsAndConditions = context.getString(R.string.subscription_all_terms_text, termsOfServiceUrl, cookiePolicyUrl, privacyPolicyUrl)
            val termsText = context.getString(R.string.subscription_terms_and_privacy_notice_text, termsAndConditions)
            text = termsText
            linkify(termsOfServiceUrl, Branded.termsOfServiceUrl)
            linkify(privacyPolicyUrl, Branded.privacyPolicyUrl)
        }
    }

    /**
     * The password is not stored; name and email are what createContentView prefills the next
     * time.
     */
    private fun saveAccountInfo() {
        VHXApplication.preferences.subscriptionName = nameField?.editText?.text.toString()
        VHXApplication.preferences.subscriptionEmail = emailField?.editText?.text.toString()
    }

    private fun updateContinueButtonState() {
        val validName = !nameField?.editText?.text.isNullOrBlank()
        val validEmail = isEmail(emailField?.editText?.text?.toString())
        // Enabled only when the name is not blank and the email passes isEmail.
        continueButton?.isEnabled = validName && validEmail
    }

    internal fun onButtonPressed(v: View?) {
        // Only the continue button's id triggers anything; a null view or any other id does
        // nothing.
        when (v?.id) {
            R.id.new_account_continue_button -> {
                // Fields are validated in order and stop at the first invalid one
                val validName = nameField?.validate() ?: false
                if (!validName) {
                    return
                }
                // A null field counts as invalid, so a missing email field blocks the press.
                val validEmail = emailField?.validate() ?: false
                if (!validEmail) {
                    return
                }
                // Brands without passwords skip this check and send an empty password via
                // getValueOrEmpty.
                val validPassword =
                        if (Branded.hasPassword) {
                            passwordField?.validate() ?: false
                        } else true
                if (!validPassword) {
                    return
                }

                saveAccountInfo()
                val name = getValueOrEmpty(nameField?.text)
                val email = getValueOrEmpty(emailField?.text)
                val password = getValueOrEmpty(passwordField?.text)
                val marketingOptInEnabled = marketingOptIn?.isChecked ?: false
                onSelectedOption?.invoke(Option.CreateAccount(SubscriptionUser(name, email, password, marketingOptInEnabled)))
            }
        }
    }

    sealed class Option {
        /**
         * CreateAccount carries the collected user data; SignIn carries none.
         */
        class CreateAccount(val subscriptionUser: SubscriptionUser) : Option()
        object SignIn : Option()
    }

    fun showSettingThingsUpUi() {
        // Each text view fades out, swaps its text in the fade-out callback, then fades back in,
        // so the new text is never shown mid-fade.
        descriptionTextView.fadeOut {
            setDescription(R.string.subscription_setting_things_up_description_text)
            descriptionTextView.fadeIn()
        }
        titleTextView.fadeOut {
            setTitle(R.string.subscription_setting_things_up_title_text)
            titleTextView.fadeIn()
        }
    }

    /**
     * Same fade-swap sequence as showSettingThingsUpUi, with the success strings.
     */
    fun showSuccessUi() {
        descriptionTextView.fadeOut {
            setDescription(R.string.subscription_success_description_text)
            descriptionTextView.fadeIn()
        }

        titleTextView.fadeOut {
            setTitle(R.string.subscription_success_title_text)
            titleTextView.fadeIn()
        }
    }
}
