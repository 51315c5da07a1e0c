/*
 * Drives the subscription flow as a chain of steps: each step holds the step before it and asks
 * the hosting screen to move through onNavigationCallback with Next, Back or Finish. goNext and
 * goBack pass the callback on to the target step, so every step in the chain reports to the same
 * screen. Each step builds its view lazily from the manager's context and reacts to that view's
 * options by calling the server through SubscriptionManager, reading the store's purchases through
 * SubscriptionHandler, or moving to another step. serialize writes the whole chain as nested JSON.
 * SerializedStep.parseStep rebuilds it and falls back to Start for any step it cannot restore.
 */
package tv.vhx.ui.subscription

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.google.gson.Gson
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit
import retrofit2.HttpException
import retrofit2.Response
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.extension.showDialogIfNotFinishing
import tv.vhx.inapp.PurchaseData
import tv.vhx.inapp.Subscription
import tv.vhx.inapp.SubscriptionHandler
import tv.vhx.tv.subscription.TvSubscriptionFragment
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.ui.subscription.stepviews.PlansStepView
import tv.vhx.ui.subscription.stepviews.StartStepView
import tv.vhx.ui.subscription.stepviews.SuccessStepView
import tv.vhx.ui.subscription.stepviews.signin.ActivationStepView
import tv.vhx.ui.subscription.stepviews.signin.SignInPasswordStepView
import tv.vhx.ui.subscription.stepviews.signin.SignInStepView
import tv.vhx.ui.subscription.stepviews.signin.TvSignInOptionsStepView
import tv.vhx.ui.subscription.stepviews.signin.TvSignInStepView
import tv.vhx.ui.subscription.stepviews.signup.FinishSubscriptionStepView
import tv.vhx.ui.subscription.stepviews.signup.SignUpStepView
import tv.vhx.ui.subscription.stepviews.signup.TvSignUpStepView
import tv.vhx.util.Branded
import tv.vhx.util.Device

/**
 * One step of the sign-up, sign-in and subscription flow. A step makes its view on first use and
 * tells the screen showing it where to go through onNavigationCallback; the screen stores the step
 * reached (serialize) so that the flow resumes there.
 */
sealed class SubscriptionStep<out V : AbstractStepView>(
    val subscriptionManager: SubscriptionManager,
    val previousStep: SubscriptionStep<AbstractStepView>?
) {

    /**
     * Set by the screen on the first step, then copied forward by goNext and goBack. A step that
     * never received it navigates nowhere, because every invoke on it is null-safe and does
     * nothing.
     */
    var onNavigationCallback: ((NavigationActionType) -> Unit)? = null

    val context: Context? get() = subscriptionManager.context

    /** On TV, steps show their dialogs as full-screen fragments of the host activity. */
    val tvFragmentManager: FragmentManager?
        get() = (context as? FragmentActivity)?.supportFragmentManager?.takeIf { Device.type == Device.Type.TV }

    /**
     * Null off TV, and null when none of the host's current fragments is a TvSubscriptionFragment.
     */
    val tvSubscriptionFragment: TvSubscriptionFragment?
        get() = tvFragmentManager?.fragments?.firstOrNull { it is TvSubscriptionFragment } as? TvSubscriptionFragment

    /** Without a context (the activity gone) there is no view. */
    val view: V? by lazy { context?.let { createView(it) } }

    /** A final step has no way back: the flow can only be closed from it. */
    open val isFinalStep: Boolean get() = false

    /** Steps that only end the flow finish as soon as they are reached. */
    protected open val finishesOnArrival: Boolean get() = false

    /** Null for the steps that show nothing. */
    protected abstract fun createView(context: Context): V?

    fun goNext(nextStep: SubscriptionStep<AbstractStepView>, animate: Boolean = true) {
        // The callback is copied before Next is sent, so the new step can already navigate if the
        // screen starts it while handling Next.
        nextStep.onNavigationCallback = onNavigationCallback
        onNavigationCallback?.invoke(NavigationActionType.Next(nextStep, animate))
        // Browse and SwitchAPIEndpoint return true here. Reaching them sends Next and then Finish
        // at once, through the callback just handed over.
        if (nextStep.finishesOnArrival) nextStep.finish()
    }

    /**
     * The default target is previousStep. On the first step of the chain it is null, so back
     * closes the whole flow through finish instead of sending Back.
     */
    fun goBack(step: SubscriptionStep<AbstractStepView>? = previousStep) {
        step ?: return finish()
        step.onNavigationCallback = onNavigationCallback
        onNavigationCallback?.invoke(NavigationActionType.Back(step))
    }

    fun finish() {
        onNavigationCallback?.invoke(NavigationActionType.Finish)
    }

    open fun onBackPressed() {
        goBack()
    }

    /**
     * Does nothing by default. Start and TvSignIn override it to refresh their view when the
     * screen returns to them.
     */
    open fun onResume() {}

    /**
     * After signing in: a store purchase waiting for an account is finished; otherwise the
     * customer's subscription decides between success, the renew gate and (for brands that only
     * sign in) the expired message.
     */
    fun goToFinishOrSuccess() {
        // A store purchase that never reached the server takes precedence over the subscription
        // check. That purchase is registered before anything else is shown.
        val preferences = VHXApplication.preferences
        val pendingPurchase = preferences.pendingSubscriptionPurchaseData
        if (pendingPurchase != null) {
            // If no user was saved with the purchase, only the signed-in email is carried forward.
            val user = preferences.pendingSubscriptionUser ?: SubscriptionUser(email = preferences.userEmail)
            goNext(FinishSubscription(subscriptionManager, this, user, pendingPurchase))
            return
        }
        // For example, an ACTIVE status goes to Success. An expired status goes to Success on an
        // AVOD brand, shows the expired message and then finishes on a sign-in-only brand, and
        // otherwise opens Plans. On a network error the callback never runs, and
        // checkSubscriptionStatus shows the error instead.
        checkSubscriptionStatus(preferences.getUserEmail(null)) { status ->
            view?.hideLoading()
            when {
                status == SubscriptionManager.SubscriptionStatusResult.ACTIVE || Branded.isAvod -> goNext(Success(subscriptionManager, this))
                Branded.signInOnly -> context?.let { SubscriptionManager.showSubscriptionExpiredMessage(it) { finish() } }
                else -> goNext(Plans(subscriptionManager, this))
            }
        }
    }

    /** Asks the server about the email's customer; a network error is shown and never called back. */
    fun checkSubscriptionStatus(email: String?, callback: (SubscriptionManager.SubscriptionStatusResult) -> Unit) {
        // A null email is sent as an empty string. Any result other than Completed ends here with
        // the loading state cleared, and the caller's callback is never invoked.
        subscriptionManager.isSubscriber(email.orEmpty()) { result ->
            if (result is SubscriptionManager.Result.Completed) {
                callback(result.value)
            } else {
                view?.hideLoading()
                view?.showNetworkError()
            }
        }
    }

    /** Signs in with the password, or without one, which sends the emailed magic link. */
    fun authenticate(email: String?, password: String? = null) {
        view?.showLoading()
        // The trailing lambda is empty, so this step does nothing extra with the result. Whatever
        // follows sign-in is left to AuthenticationResultHandler.
        subscriptionManager.authenticate(SubscriptionUser(email = email, password = password), AuthenticationResultHandler(this, email.orEmpty()) {})
    }

    fun onSubscriptionsAvailable(callback: (List<Subscription>?) -> Unit) {
        // Without a lifecycle owner nothing is observed, and the callback never runs. The same
        // holds for onPurchasesAvailable below.
        subscriptionManager.lifecycleOwner?.let { SubscriptionHandler.observeSubscriptionsOnce(it, SubscriptionsAvailableHandler(callback)) }
    }

    fun onPurchasesAvailable(callback: (List<PurchaseData>?) -> Unit) {
        subscriptionManager.lifecycleOwner?.let { SubscriptionHandler.observePurchasesOnce(it, PurchasesAvailableHandler(callback)) }
    }

    /** Signs in with the store's purchase, or asks for an account to attach it to. */
    fun restoreSubscription() {
        view?.showLoading()
        onPurchasesAvailable(RestoreSubscriptionCallback(this))
    }

    /** The store already holds a purchase: offer to restore it rather than buy again. */
    fun promptRedirectToRestore() {
        context?.showDialogIfNotFinishing {
            it.setMessage(R.string.subscription_restore_prompt_text)
            it.setPositiveButton(R.string.subscription_restore_button) { _, _ -> restoreSubscription() }
            it.setNegativeButton(R.string.general_cancel_button, null)
        }
    }

    /** The server's answer to creating an account (free or with a purchase). */
    fun onPurchaseFinished(result: SubscriptionManager.Result<SubscriptionManager.PurchaseResult>) {
        // Only a Completed SUCCESS moves on. A Completed failure shows the connection-issue
        // message, and a result that is not Completed shows the network error; both clear the
        // loading state first.
        if (result is SubscriptionManager.Result.Completed && result.value == SubscriptionManager.PurchaseResult.SUCCESS) {
            goNext(Success(subscriptionManager, this))
            return
        }
        view?.hideLoading()
        if (result is SubscriptionManager.Result.Completed) {
            view?.showMessage(R.string.general_errors_connection_issue_message_error, tvFragmentManager)
        } else {
            view?.showNetworkError()
        }
    }

    /**
     * Produces one JSON object whose previous field nests the earlier steps. A chain Start → Plans
     * → SignUp becomes SignUp containing Plans containing Start.
     */
    fun serialize(): String = Gson().toJson(toSerializedStep())

    /**
     * Only the step type's own field is filled. For example, email is set only for SignInPassword,
     * and user and data only for FinishSubscription; the rest stay null.
     */
    private fun toSerializedStep(): SerializedStep = SerializedStep(
        name = javaClass.simpleName,
        previous = previousStep?.toSerializedStep(),
        email = (this as? SignInPassword)?.email,
        subscriptionId = (this as? SignUp)?.subscriptionId,
        user = (this as? FinishSubscription)?.user,
        data = (this as? FinishSubscription)?.data,
        alreadySubscribed = (this as? SignIn)?.alreadySubscribed,
        targetServerURI = (this as? SwitchAPIEndpoint)?.targetServerURI
    )

    /** A step as kept in preferences, with the steps before it. */
    class SerializedStep(
        val name: String,
        val previous: SerializedStep?,
        val email: String?,
        val subscriptionId: String?,
        val user: SubscriptionUser?,
        val data: PurchaseData?,
        val alreadySubscribed: Boolean?,
        val targetServerURI: String?
    ) {
        /** Steps that end the flow are not resumed: the flow starts over from Start. */
        fun parseStep(manager: SubscriptionManager): SubscriptionStep<AbstractStepView> {
            // The earlier steps are rebuilt first, so the restored step gets its real previous
            // chain. Any name not listed below, including Start, Success, Browse and
            // SwitchAPIEndpoint, becomes a fresh Start with no previous step.
            val previousStep = previous?.parseStep(manager)
            return when (name) {
                Plans::class.java.simpleName -> Plans(manager, previousStep)
                // An absent flag from stored JSON counts as not already subscribed.
                SignIn::class.java.simpleName -> SignIn(manager, previousStep, alreadySubscribed ?: false)
                // A SignInPassword stored without an email cannot be rebuilt, so it falls through
                // to Start.
                SignInPassword::class.java.simpleName -> email?.let { SignInPassword(manager, previousStep, it) }
                SignUp::class.java.simpleName -> SignUp(manager, previousStep, subscriptionId)
                TvSignIn::class.java.simpleName -> TvSignIn(manager, previousStep)
                TvSignInEmailPassword::class.java.simpleName -> TvSignInEmailPassword(manager, previousStep)
                Activation::class.java.simpleName -> Activation(manager, previousStep)
                // Both the user and the purchase data are needed to finish the purchase. If either
                // is missing, the flow restarts at Start.
                FinishSubscription::class.java.simpleName ->
                    if (user != null && data != null) FinishSubscription(manager, previousStep, user, data) else null
                else -> null
            } ?: Start(manager)
        }

        companion object {
            /**
             * A null string or JSON that Gson cannot parse gives null rather than an exception.
             */
            fun fromJson(json: String?): SerializedStep? =
                json?.let { runCatching { Gson().fromJson(it, SerializedStep::class.java) }.getOrNull() }
        }
    }

    class Start(manager: SubscriptionManager, previousStep: SubscriptionStep<AbstractStepView>? = null) :
        SubscriptionStep<StartStepView>(manager, previousStep) {

        override fun createView(context: Context) = StartStepView(context).apply {
            // The sign-up, sign-in and browse choices are handled by StartPrepareViewOptionLambda.
            // Browsing is hidden for sign-in-only brands.
            onSelectedOption = StartPrepareViewOptionLambda(this@Start, this)
            setBrowseOptionVisible(!Branded.signInOnly)
        }

        /**
         * Refreshes the subscribe button each time the screen resumes on this step.
         */
        override fun onResume() {
            view?.updateSubscribeButton()
        }
    }

    class Plans(manager: SubscriptionManager, previousStep: SubscriptionStep<AbstractStepView>? = null) :
        SubscriptionStep<PlansStepView>(manager, previousStep) {

        override fun createView(context: Context) = PlansStepView(context).also { stepView ->
            stepView.findViewById<View>(R.id.subscription_plans_free_account_button)?.visibility =
                if (Branded.isAvod) View.VISIBLE else View.GONE
            stepView.onSelectedOption = { option -> onSelectedOption(option) }
            stepView.showLoading()
            // The view shows loading until the store's subscriptions arrive and
            // PlansPrepareViewSubscriptionsCallback fills in the plans.
            onSubscriptionsAvailable(PlansPrepareViewSubscriptionsCallback(this, stepView))
            // A signed-in user whose store purchase never reached the server finishes it first.
            val pendingPurchase = VHXApplication.preferences.pendingSubscriptionPurchaseData
            // Offered only to a signed-in user. A signed-out user with a pending purchase meets it
            // in goToFinishOrSuccess after signing in.
            if (pendingPurchase != null && VHXApplication.preferences.isLoggedIn) {
                context.showDialogIfNotFinishing {
                    it.setMessage(R.string.subscription_restore_prompt_text)
                    it.setPositiveButton(R.string.subscription_resume_registration_button, RestorePendingSubscriptionClickListener(this, pendingPurchase))
                    it.setNegativeButton(R.string.general_cancel_button, null)
                }
            }
        }

        private fun onSelectedOption(option: PlansStepView.Option) {
            // Only the monthly and yearly options carry a plan. Every other option yields null
            // here.
            val subscription = when (option) {
                is PlansStepView.Option.Monthly -> option.subscription
                is PlansStepView.Option.Yearly -> option.subscription
                else -> null
            }
            when {
                // Order matters. A monthly plan chosen while signed out goes to SignUp with the
                // plan's id. The same plan chosen while signed in, or a renew request, goes
                // straight to the purchase action.
                subscription != null && !VHXApplication.preferences.isLoggedIn ->
                    goNext(SignUp(subscriptionManager, this, subscription.id))
                subscription != null || option is PlansStepView.Option.RenewSubscription ->
                    PlansSelectedSubscriptionOptionAction(this, subscription).invoke()
                // A free account is created through SignUp with no plan id.
                option is PlansStepView.Option.FreeAccount -> goNext(SignUp(subscriptionManager, this, null))
                option is PlansStepView.Option.Restore -> restoreSubscription()
                option is PlansStepView.Option.ShowTermsAndPrivacy -> openInBrowser(Branded.termsOfServiceUrl)
                option is PlansStepView.Option.Contact -> openInBrowser(Branded.helpUrl)
            }
        }

        private fun openInBrowser(url: String) {
            context?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    /** The email of an account; [alreadySubscribed] when sign-up found the email subscribed. */
    class SignIn(manager: SubscriptionManager, previousStep: SubscriptionStep<AbstractStepView>? = null, val alreadySubscribed: Boolean = false) :
        SubscriptionStep<SignInStepView>(manager, previousStep) {

        override fun createView(context: Context) = SignInStepView(context).apply {
            onDoneWithEmail = SignInPrepareViewLambda(this@SignIn, this, context)
            if (alreadySubscribed) setDescription(R.string.subscription_sign_up_dialog_email_already_subscribed_title_text)
        }
    }

    class SignInPassword(manager: SubscriptionManager, previousStep: SubscriptionStep<AbstractStepView>?, val email: String?) :
        SubscriptionStep<SignInPasswordStepView>(manager, previousStep) {

        override fun createView(context: Context) = SignInPasswordStepView(context).apply {
            setDescription(email)
            onOptionSelected = { option ->
                when (option) {
                    is SignInPasswordStepView.Option.SignInWithPassword -> authenticate(email, option.password)
                    is SignInPasswordStepView.Option.SignInWithMagicLink -> authenticate(email)
                    is SignInPasswordStepView.Option.ForgotPassword ->
                        showMessage(R.string.subscription_forgot_password_button, tvFragmentManager)
                }
            }
        }
    }

    /** The account form; [subscriptionId] is the plan chosen before it, if any. */
    class SignUp(manager: SubscriptionManager, previousStep: SubscriptionStep<AbstractStepView>? = null, val subscriptionId: String? = null) :
        SubscriptionStep<AbstractStepView>(manager, previousStep) {

        /** Set while a Fire TV purchase waits for Amazon's answer. */
        var waitingAmazonResponse = false

        /**
         * Captured from the CreateAccount option before that option is handled, so purchase can
         * use the form's user. It stays null until the user submits the form.
         */
        private var subscriptionUser: SubscriptionUser? = null

        override fun createView(context: Context): AbstractStepView {
            val isTv = Device.type == Device.Type.TV
            val stepView: AbstractStepView = if (isTv) TvSignUpStepView(context) else SignUpStepView(context)
            // Phone and TV views are different classes. The same listener is set on whichever one
            // was built, and only one of the two casts below succeeds.
            val onSelectedOption = SignUpPrepareViewOnSelectedOptionLambda(this, stepView, isTv, context)
            val listener: (SignUpStepView.Option) -> Unit = { option ->
                if (option is SignUpStepView.Option.CreateAccount) subscriptionUser = option.subscriptionUser
                onSelectedOption(option)
            }
            (stepView as? SignUpStepView)?.onSelectedOption = listener
            (stepView as? TvSignUpStepView)?.onSelectedOption = listener
            return stepView
        }

        /** A valid form goes on to the store: its purchases decide between finishing, restoring and buying. */
        fun purchase(stepView: AbstractStepView, isValid: Boolean, subscriptionId: String?) {
            val user = subscriptionUser
            // An invalid form, or no submitted user, only clears the loading state. The store is
            // not asked.
            if (!isValid || user == null) {
                stepView.hideLoading()
                return
            }
            onPurchasesAvailable(PurchaseListHandler(this, user, stepView, subscriptionId))
        }

        override fun onBackPressed() {
            // The TV view may handle back itself, for example within its own form. Only when it
            // returns false does the step go back.
            if ((view as? TvSignUpStepView)?.onBackPressed() != true) goBack()
        }
    }

    /** TV sign-in with an activation code shown on screen, or with email and password. */
    class TvSignIn(manager: SubscriptionManager, previousStep: SubscriptionStep<AbstractStepView>? = null) :
        SubscriptionStep<TvSignInOptionsStepView>(manager, previousStep) {

        /**
         * Holds the activation chain. It is null when no activation is running, and onResume
         * relies on that.
         */
        private var disposable: Disposable? = null

        override fun createView(context: Context) = TvSignInOptionsStepView(context).apply {
            onSelectedMode = { mode ->
                if (mode == TvSignInOptionsStepView.SignInMode.Password) {
                    goNext(TvSignInEmailPassword(subscriptionManager, this@TvSignIn))
                }
            }
            // Posted rather than called, so activation starts only after createView has returned
            // and the lazy view is set.
            post { onResume() }
        }

        /** Back on screen after the host paused the step (dispose): a fresh code is asked for. */
        override fun onResume() {
            // Avoids starting a second code while one is already being polled.
            if (disposable == null) startActivation()
        }

        /**
         * Asks the server for an activation code, shows it, then asks every few seconds whether it
         * was entered on the website; a refused code ends in the error dialog.
         */
        fun startActivation() {
            // Cancels any earlier chain, so at most one code is polled at a time.
            dispose()
            val service = RestClient.publicApiService()
            // The code is requested on the IO scheduler and shown on the main thread. The chain
            // then polls every ACTIVATION_POLL_SECONDS, 5 s, with the first check 5 s after the
            // code arrives. concatMapMaybe keeps the checks in order, one at a time. firstOrError
            // ends the chain with the first token received, after which the flow proceeds as after
            // any sign-in. An HTTP refusal reaches the error handler.
            disposable = service.createActivationCode(Branded.clientId, Branded.clientSecret)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess { view?.updateActivationCode(it.code) }
                .observeOn(Schedulers.io())
                .flatMap { code ->
                    Observable.interval(ACTIVATION_POLL_SECONDS, TimeUnit.SECONDS)
                        .concatMapMaybe { service.checkActivationCode(code.code, Branded.clientId, Branded.clientSecret).flatMapMaybe(::activatedToken) }
                        .firstOrError()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(TvSignInStartActivationCodeVerification)
                .subscribe({ goToFinishOrSuccess() }, TvSignInActivationErrorHandler(this))
        }

        /** 202 while the code waits to be entered; any refusal (expired, unknown) ends the polling. */
        private fun activatedToken(response: Response<OAuthToken>): Maybe<OAuthToken> = when {
            // A 404 becomes an HttpException and stops the polling. A 202 yields no token, so
            // interval asks again 5 s later. A 200 with a body yields the token, and a 200 with no
            // body is skipped like a 202.
            !response.isSuccessful -> Maybe.error(HttpException(response))
            response.code() == HttpURLConnection.HTTP_ACCEPTED -> Maybe.empty()
            else -> response.body()?.let { Maybe.just(it) } ?: Maybe.empty()
        }

        fun dispose() {
            // Cleared after disposing so that onResume can tell that nothing is running.
            disposable?.dispose()
            disposable = null
        }

        override fun onBackPressed() {
            // Stops the polling before leaving, so it cannot navigate from a step that is no
            // longer shown.
            dispose()
            goBack()
        }

        companion object {
            const val ACTIVATION_POLL_SECONDS = 5L
        }
    }

    class TvSignInEmailPassword(manager: SubscriptionManager, previousStep: SubscriptionStep<AbstractStepView>? = null) :
        SubscriptionStep<TvSignInStepView>(manager, previousStep) {

        override fun createView(context: Context) = TvSignInStepView(context).apply {
            // Inside apply this property belongs to the view. The step's manager is handed to it.
            subscriptionManager = this@TvSignInEmailPassword.subscriptionManager
            onSignInWithActivationLinkPressed = { goBack() }
            onContinueButtonPressed = { email, password ->
                this@TvSignInEmailPassword.subscriptionManager.hasAccount(email) { result ->
                    when {
                        // The account check splits three ways. No completed result shows the
                        // network error, a NONE status shows the email-not-registered dialog, and
                        // any other status signs in with the typed password.
                        result !is SubscriptionManager.Result.Completed -> { hideLoading(); showNetworkError() }
                        result.value == SubscriptionManager.SubscriptionStatusResult.NONE ->
                            showErrorDialog(setup = EmailNotRegisteredDialogSetup(this@TvSignInEmailPassword))
                        else -> this@TvSignInEmailPassword.subscriptionManager.authenticate(SubscriptionUser(email = email, password = password),
                            AuthenticationResultHandler(this@TvSignInEmailPassword, email) { authResult ->
                                val value = (authResult as? SubscriptionManager.Result.Completed)?.value
                                // Only a wrong password is handled here, with a dialog that also
                                // clears the password field. Other outcomes are left to
                                // AuthenticationResultHandler.
                                if (value == SubscriptionManager.AuthenticationResult.UNAUTHORIZED) {
                                    showErrorDialog(clearPassword = true) {
                                        setTitle(R.string.subscription_sign_in_incorrect_password_error)
                                        setupCancelButton(R.string.general_ok_button)
                                    }
                                }
                            })
                    }
                }
            }
        }
    }

    /** Waits for the emailed magic link to be used, asking the server every few seconds. */
    class Activation(manager: SubscriptionManager, previousStep: SubscriptionStep<AbstractStepView>? = null) :
        SubscriptionStep<ActivationStepView>(manager, previousStep) {

        /**
         * Read from preferences on every use. It is an empty string when no email is stored.
         */
        private val email: String get() = VHXApplication.preferences.getUserEmail(null).orEmpty()

        override fun createView(context: Context) = ActivationStepView(context).apply {
            setDescription(context.getString(R.string.subscription_activation_description_text, email))
            onSendEmailAgain = { authenticate(email) }
            // Polling starts when the view is created, that is, when the step is first shown.
            startChecking()
        }

        private fun startChecking() {
            // Without a stored status URL there is nothing to poll, and the step only waits.
            val statusUrl = VHXApplication.preferences.statusUrl ?: return
            // Navigation is posted to the UI handler, so goToFinishOrSuccess runs on that
            // handler's thread. Nothing happens while signedIn is false.
            subscriptionManager.startCheckingAuthenticationStatus(SubscriptionUser(email = email), statusUrl) { signedIn ->
                if (signedIn) VHXApplication.uiHandler.post { goToFinishOrSuccess() }
            }
        }

        /** A magic link was sent again. */
        fun changeSendEmailState() {
            view?.showEmailSent()
        }

        override fun onBackPressed() {
            // Polling is stopped before going back, so a later sign-in cannot navigate from this
            // step.
            subscriptionManager.stopCheckingAuthentication()
            goBack()
        }
    }

    /** Registers the store purchase with the server, creating the user's customer. */
    class FinishSubscription(
        manager: SubscriptionManager,
        previousStep: SubscriptionStep<AbstractStepView>?,
        val user: SubscriptionUser,
        val data: PurchaseData
    ) : SubscriptionStep<FinishSubscriptionStepView>(manager, previousStep) {

        /**
         * As a final step it offers no way back. Together with the empty onBackPressed below, back
         * presses are ignored until the purchase is registered or the user continues later.
         */
        override val isFinalStep: Boolean get() = true

        override fun createView(context: Context) = FinishSubscriptionStepView(context).also { stepView ->
            stepView.onRetryButtonClick = { createCustomerDelayed(0) }
            stepView.onContinueLaterClick = { finish() }
            FinishSubscriptionPrepareViewLambda(stepView, this).invoke()
        }

        fun createCustomerDelayed(delayMillis: Long) {
            // A delay of 0, used by retry, still goes through the handler and runs on its next
            // turn rather than inline.
            VHXApplication.uiHandler.postDelayed(FinishSubscriptionCreateCustomerRunnable(this, subscriptionManager), delayMillis)
        }

        /**
         * Deliberately empty, so back never leaves this step.
         */
        override fun onBackPressed() {}
    }

    class Success(manager: SubscriptionManager, previousStep: SubscriptionStep<AbstractStepView>? = null) :
        SubscriptionStep<SuccessStepView>(manager, previousStep) {

        /**
         * Once success is reached the flow can only be closed.
         */
        override val isFinalStep: Boolean get() = true

        override fun createView(context: Context) = SuccessStepView(context).apply {
            onStartWatchingButtonPressed = { finish() }
            // Phones and tablets show no button: the flow closes once the message was seen.
            if (Device.type != Device.Type.TV) postDelayed({ finish() }, SUCCESS_DISPLAY_MILLIS)
        }

        /**
         * Back closes the flow instead of returning to an earlier step.
         */
        override fun onBackPressed() {
            finish()
        }

        companion object {
            /**
             * Length of time phones and tablets show the message before the flow closes.
             */
            const val SUCCESS_DISPLAY_MILLIS = 2500L
        }
    }

    /** Leaves the flow to browse without an account. */
    class Browse(manager: SubscriptionManager, previousStep: SubscriptionStep<AbstractStepView>? = null) :
        SubscriptionStep<AbstractStepView>(manager, previousStep) {

        /**
         * Reaching this step closes the flow immediately through goNext. It never builds a view.
         */
        override val finishesOnArrival: Boolean get() = true

        override fun createView(context: Context): AbstractStepView? = null
    }

    /** Points the app at another API server; the screen signs out once it is reached. */
    class SwitchAPIEndpoint(manager: SubscriptionManager, previousStep: SubscriptionStep<AbstractStepView>? = null, val targetServerURI: String) :
        SubscriptionStep<AbstractStepView>(manager, previousStep) {

        /**
         * Finishes right after Next is sent. The screen reads targetServerURI from the step it was
         * handed.
         */
        override val finishesOnArrival: Boolean get() = true

        override fun createView(context: Context): AbstractStepView? = null
    }
}
