/*
 * Builds the TV sign-up step: it inflates the email, password, continue and marketing opt-in
 * views, then switches between a credentials form and an email-recognized screen. That second
 * screen reuses the same two field views as log-in and try-again buttons. An Rx stream feeds text
 * changes from both inputs through CredentialsValidator to enable the continue button, and it is
 * disposed when the view detaches. The mode field records which screen is shown so onBackPressed
 * can step back from it, and the continue click hands a SubscriptionUser to onSelectedOption.
 * createContentView must run before either setup method, because both touch the lateinit views it
 * assigns.
 */
package tv.vhx.ui.subscription.stepviews.signup

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText

import com.jakewharton.rxbinding2.widget.RxTextView

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy

import java.util.concurrent.TimeUnit

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.extension.addOnTextChangedListener
import tv.vhx.extension.hideKeyboard
import tv.vhx.inapp.Subscription
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.util.Branded

class TvSignUpStepView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AbstractStepView(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Milliseconds to wait before moving focus after an editor action has hidden the keyboard.
         */
        const val KEYBOARD_DISMISS_DELAY = 150L
        /**
         * Milliseconds by which every validation result is delayed before it reaches the continue
         * button.
         */
        const val FIRE_TV_INITIALIZATION_DELAY = 400L

        /**
         * Values for mode; onBackPressed handles EMAIL_RECOGNIZED and WAITING_PURCHASE and returns
         * false for any other value.
         */
        const val EMAIL_PASSWORD_FIELDS = 0
        const val EMAIL_RECOGNIZED = 1
        const val WAITING_PURCHASE = 2
    }

    /**
     * Set by the two setup methods and by onBackPressed; it starts as the credentials form.
     */
    private var mode : Int = EMAIL_PASSWORD_FIELDS
    /**
     * Holds the validation subscription made in createContentView so onDetachedFromWindow can
     * dispose it.
     */
    private var disposable: Disposable? = null

    override val screen: Screen?
        get() = Screen.ACCOUNT_CREATION

    init {

        // The loading indicator of AbstractStepView shows after half a second here.
        loadingDelay = 500
    }

    private lateinit var emailActionView: TvIasActionView
    private lateinit var passwordActionView: TvIasActionView
    private lateinit var continueActionView: TvIasActionView
    private lateinit var marketOptInActionView: TvIasActionView
    private lateinit var textViewTermsAndPrivacy: TextView

    var subscription: Subscription? = null

    /**
     * Looks up the input inside the email action view on each access, so it always reads the
     * current text; valid only after createContentView.
     */
    val email: String
        get() = emailActionView.findViewById<AppCompatEditText>(R.id.input).text.toString()

    val password: String
        get() = passwordActionView.findViewById<AppCompatEditText>(R.id.input).text.toString()

    override fun createContentView(container: ViewGroup) {

        View.inflate(context, R.layout.tv_subscription_new_account, container)

        emailActionView = findViewById(R.id.new_account_email_field)
        passwordActionView = findViewById(R.id.new_account_password_field)
        continueActionView = findViewById(R.id.new_account_continue_button)
        marketOptInActionView = findViewById(R.id.new_account_marketing_opt_in)

        // The GDPR notice template takes the brand name as its format argument, and the checkbox
        // starts from the stored opt-in default.
        marketOptInActionView.setTitle(String.format(context.getString(R.string.subscription_sign_up_gdpr_notice_text), Branded.name))
        marketOptInActionView.setChecked(VHXApplication.preferences.getMarketingOptInDefault())

        val emailField = emailActionView.findViewById<AppCompatEditText>(R.id.input)
        val passwordField = passwordActionView.findViewById<AppCompatEditText>(R.id.input)

        // Restores the stored email; the same preference is written on the editor action and on
        // continue, and cleared by try-again.
        emailField.setText(VHXApplication.preferences.getSubscriptionEmail())

        // On the keyboard action the email is saved, and focus moves after KEYBOARD_DISMISS_DELAY
        // to the password field, or to continue when there is no password; returning true consumes
        // the action.
        emailField.setOnEditorActionListener { _, _, _ ->

            VHXApplication.preferences.setSubscriptionEmail(emailField.getText().toString())

            if (Branded.hasPassword) {
                requestFocusWithDelay(passwordActionView)
            } else {
                requestFocusWithDelay(continueActionView)
            }
            emailField.hideKeyboard()
            true
        }
        emailField.addOnTextChangedListener(onTextChanged = EmailFieldTextListener(emailField))

        if (Branded.hasPassword) {
            passwordField.setOnEditorActionListener(PasswordEditorActionListener(passwordField, this@TvSignUpStepView))
        } else {
            // With the password view hidden, focus navigation skips it: down from email goes to
            // continue, and up from the opt-in goes back to email.
            emailActionView.nextFocusDownId = continueActionView.id
            marketOptInActionView.nextFocusUpId = emailActionView.id
        }

        textViewTermsAndPrivacy = findViewById(R.id.new_account_tos_text)

        // set to be invalid at first
        continueActionView.isEnabled = false
        continueActionView.isFocusable = false
        // combineLatest emits only after both inputs have emitted, and RxBinding emits each
        // field's current text on subscribe, so a restored email is validated without typing.
        // delay moves emissions onto Rx's computation scheduler, hence observeOn the main thread
        // before touching views. Enabled and focusable change together, so D-pad focus cannot land
        // on an invalid continue button.
        disposable = Observable
            .combineLatest(
                RxTextView.textChangeEvents(emailActionView.findViewById(R.id.input)),
                RxTextView.textChangeEvents(passwordActionView.findViewById(R.id.input)), CredentialsValidator)
            .delay(FIRE_TV_INITIALIZATION_DELAY, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = UnhandledErrorHandler, onNext = {canContinue ->
                continueActionView.isEnabled = canContinue
                continueActionView.isFocusable = canContinue
            })

        // The 16dp margin is passed as the horizontal offset to the continue button's focus
        // listener.
        val focusedTranslationX = resources.getDimension(R.dimen.margin_16dp)
        continueActionView.onFocusChangeListener = ContinueFocusChangeListener(this@TvSignUpStepView, focusedTranslationX)

        // Saves the email again, then reports CreateAccount; the password getter is read even when
        // Branded.hasPassword is false.
        continueActionView.setOnClickListener {
            VHXApplication.preferences.setSubscriptionEmail(emailField.getText().toString())
            onSelectedOption?.invoke(SignUpStepView.Option.CreateAccount(SubscriptionUser(null, email, password, marketOptInActionView.isChecked)))
        }

        // Runs last so the title, description, visibility and focus match credentials mode when
        // the view first shows.
        setupEmailPasswordFieldsView()

        textViewTermsAndPrivacy.text = getSpannableTermsAndPrivacyString()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stops the validation stream so its delayed emissions no longer reach these views after
        // detach.
        disposable?.dispose()
    }

    /**
     * Posting to the view's queue defers the focus change by delay milliseconds, 150 by default.
     */
    private fun requestFocusWithDelay(view: View, delay: Long = KEYBOARD_DISMISS_DELAY) {
        view.postDelayed(RequestFocusRunnable(view), delay)
    }

    /**
     * Restores the credentials form and undoes setupEmailRecognizedView: both fields become
     * editable again and continue and the terms are shown. When the brand has no password, the
     * password view stays INVISIBLE so the layout keeps its space.
     */
    fun setupEmailPasswordFieldsView() {
        mode = EMAIL_PASSWORD_FIELDS
        setTitle(R.string.subscription_sign_up_title_tv_text)
        setDescription(context.getString(R.string.subscription_sign_up_description_text))
        continueActionView.visibility = View.VISIBLE
        textViewTermsAndPrivacy.visibility = View.VISIBLE
        continueActionView.requestFocus()
        emailActionView.setEditable(true)
        passwordActionView.setEditable(true)
        // The email recognized view's log-in and try-again titles and clicks are taken off again.
        emailActionView.setTitle(null)
        emailActionView.setOnClickListener(null)
        passwordActionView.setTitle(null)
        passwordActionView.setOnClickListener(null)
        passwordActionView.visibility = if (!Branded.hasPassword) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Repurposes the non-editable email and password views as two buttons. The email view invokes
     * SignIn. The try-again password view clears the stored email and both inputs, then calls
     * onBackPressed, which in this mode restores the credentials form. The stored email becomes
     * the description.
     */
    fun setupEmailRecognizedView() {
        mode = EMAIL_RECOGNIZED
        setTitle(R.string.subscription_sign_up_dialog_email_already_subscribed_title_text)
        setDescription(VHXApplication.preferences.getSubscriptionEmail())
        textViewTermsAndPrivacy.visibility = View.INVISIBLE
        passwordActionView.setEditable(false)
        passwordActionView.visibility = View.VISIBLE
        emailActionView.setEditable(false)
        continueActionView.visibility = View.INVISIBLE
        emailActionView.setEditable(false)
        emailActionView.setTitle(context.getString(R.string.subscription_sign_up_dialog_email_already_subscribed_log_in_tv_button))
        emailActionView.setOnClickListener { onSelectedOption?.invoke(SignUpStepView.Option.SignIn) }
        passwordActionView.setEditable(false)
        passwordActionView.setTitle(context.getString(R.string.subscription_sign_up_dialog_email_already_subscribed_try_again_tv_button))
        passwordActionView.setOnClickListener {
            VHXApplication.preferences.setSubscriptionEmail(null)
            emailActionView.findViewById<AppCompatEditText>(R.id.input).text?.clear()
            passwordActionView.findViewById<AppCompatEditText>(R.id.input).text?.clear()
            onBackPressed()
        }
    }

    /**
     * Formats the three policy names into the all-terms string, embeds that in the notice, then
     * makes each name white and bold. Each span starts at the first indexOf match of its name; for
     * example, a 16-character name found at index 10 spans indices 10 to 26.
     */
    private fun getSpannableTermsAndPrivacyString(): SpannableString {

        val template = context.getString(R.string.subscription_terms_and_privacy_notice_text)
        val cookiePolicy = context.getString(R.string.general_cookie_policy_text)
        val termsOfService = context.getString(R.string.general_terms_of_service_text)
        val privacyPolicy = context.getString(R.string.general_privacy_policy_text)
        val allTermsTemplate = context.getString(R.string.subscription_all_terms_text)
        val allTerms = String.format(allTermsTemplate, termsOfService, cookiePolicy, privacyPolicy)
        val text = String.format(template, allTerms)

        val spannableString = SpannableString(text)
        val spanForegroundColor = VHXApplication.getColor(R.color.white)

        run {
            val termsOfServiceStart = text.indexOf(termsOfService)
            val termsOfServiceEnd = termsOfServiceStart + termsOfService.length
            spannableString.setSpan(ForegroundColorSpan(spanForegroundColor), termsOfServiceStart, termsOfServiceEnd, 0)
            spannableString.setSpan(StyleSpan(Typeface.BOLD), termsOfServiceStart, termsOfServiceEnd, 0)
        }

        run {
            val cookiePolicyStart = text.indexOf(cookiePolicy)
            val cookiePolicyEnd = cookiePolicyStart + cookiePolicy.length
            spannableString.setSpan(ForegroundColorSpan(spanForegroundColor), cookiePolicyStart, cookiePolicyEnd, 0)
            spannableString.setSpan(StyleSpan(Typeface.BOLD), cookiePolicyStart, cookiePolicyEnd, 0)
        }

        run {
            val privacyPolicyStart = text.indexOf(privacyPolicy)
            val privacyPolicyEnd = privacyPolicyStart + privacyPolicy.length
            spannableString.setSpan(ForegroundColorSpan(spanForegroundColor), privacyPolicyStart, privacyPolicyEnd, 0)
            spannableString.setSpan(StyleSpan(Typeface.BOLD), privacyPolicyStart, privacyPolicyEnd, 0)
        }

        return spannableString
    }


    /**
     * Receives the CreateAccount and SignIn choices made in this view; while it is null, those
     * clicks do nothing.
     */
    var onSelectedOption: ((SignUpStepView.Option) -> Unit)? = null
    /**
     * Returns true when the back press was handled here, by leaving the recognized screen or the
     * waiting state; in credentials mode it returns false so the caller handles it.
     */
    fun onBackPressed() : Boolean {

        return when (mode) {
            EMAIL_RECOGNIZED -> {
                updateActionButtons {
                    // Switches back to the credentials form inside updateActionButtons and then
                    // focuses continue.
                    setupEmailPasswordFieldsView()
                    continueActionView.requestFocus()
                }
                true
            }
            WAITING_PURCHASE -> {
                // mode is reset before hideLoading is posted to the UI handler, so a second back
                // press returns false.
                mode = EMAIL_PASSWORD_FIELDS
                VHXApplication.uiHandler.post{ hideLoading() }
                true
            }
            else -> false
        }
    }
}
