/*
 * Runs the TV subscription flow as a sequence of SubscriptionStep screens swapped inside the
 * container layout. The launch mode from the arguments picks the first step, but only once a
 * SubscriptionManager can be built from the host TvHomeActivity. Each step reports navigation
 * through a callback that this fragment routes either to setStep or to finishing through the
 * activity. Back presses are resolved against the current step and the finishing flag. On destroy
 * the target fragment receives RESULT_OK only if the step left showing is final.
 */
package tv.vhx.tv.subscription

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.tv.TvBaseFragment
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.subscription.NavigationActionType
import tv.vhx.ui.subscription.SubscriptionStep
import tv.vhx.util.Branded

class TvSubscriptionFragment : TvBaseFragment() {

    companion object {

        private const val LAUNCH_MODE = "TvSubscriptionFragment.LaunchMode"
        private const val SHOULD_BACK = "TvSubscriptionFragment.ShouldBack"

        fun newInstance(launchMode: LaunchMode) = TvSubscriptionFragment().apply {
            arguments = Bundle().apply {
                putString(LAUNCH_MODE, launchMode.name)
            }
        }
    }

    enum class LaunchMode {
        START, // Default
        RENEW, // Shows Plans
        SIGN_UP,
        FINISH_SUBSCRIPTION, // For VHX sign up
        SIGN_IN, // For VHX login
        RESTORE // Restores the user's subscription
    }

    private val homeActivity: TvHomeActivity?
        get() = activity as? TvHomeActivity

    private var currentStep: SubscriptionStep<*>? = null
    private var subscriptionManager: SubscriptionManager? = null
    /**
     * Set once a step asks to finish, so the next back press leaves or restarts the flow instead
     * of stepping back; only the restart branch in onBackPressed clears it.
     */
    private var isFinishingStep = false

    private var shouldBack = true
    private var launchMode = LaunchMode.START

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.run {
            shouldBack = getBoolean(SHOULD_BACK, shouldBack)
            getString(LAUNCH_MODE, null)?.let {
                // valueOf throws for any name that is not a LaunchMode constant.
                launchMode = LaunchMode.valueOf(it)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tv_subscription, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupCurrentStep()
    }

    override fun onResume() {
        super.onResume()

        // Retries setup when onViewCreated could not build a manager, which happens when the host
        // had no TvHomeActivity subscription handler at that time.
        if (currentStep == null) {
            setupCurrentStep()
        }

        currentStep?.onResume()
    }

    override fun onPause() {
        super.onPause()

        (currentStep as? SubscriptionStep.TvSignIn)?.let { tvSignInStep ->
            tvSignInStep.dispose()
            // A paused sign-in step is disposed and handed its previous step through goBack.
            tvSignInStep.previousStep?.let { tvSignInStep.goBack(it) }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null step and a non-final step both report RESULT_CANCELED.
        val result = when (currentStep?.isFinalStep) {
            true -> Activity.RESULT_OK
            else -> Activity.RESULT_CANCELED
        }
        targetFragment?.onActivityResult(targetRequestCode, result, null)
    }

    private fun setupCurrentStep() {

        // Build a Subscription Manager
        subscriptionManager = homeActivity?.run {
            subscriptionHandler?.let {
                SubscriptionManager(this, it)
            }
        }
        subscriptionManager?.let { manager ->
            // Create view controller based on starting subscription step
            var step = when (launchMode) {
                LaunchMode.RENEW -> SubscriptionStep.Plans(manager)
                // Sign-up goes straight to SignUp for AVOD brands or Amazon installs; otherwise a
                // plan must be chosen first.
                LaunchMode.SIGN_UP -> {
                    if (Branded.isAvod() || VHXApplication.wasInstalledFromAmazon) {
                        SubscriptionStep.SignUp(manager)
                    } else {
                        SubscriptionStep.Plans(manager)
                    }
                }
                LaunchMode.SIGN_IN -> {
                    SubscriptionStep.TvSignIn(manager)
                }
                LaunchMode.FINISH_SUBSCRIPTION -> {
                    val pendingUser = VHXApplication.preferences.pendingSubscriptionUser
                    val purchaseData = VHXApplication.preferences.pendingSubscriptionPurchaseData
                    // No saved purchase data falls back to Start, data without a pending user asks
                    // for SignUp, and both together finish the subscription.
                    if (purchaseData == null) {
                        SubscriptionStep.Start(manager)
                    } else {
                        if (pendingUser == null) {
                            SubscriptionStep.SignUp(manager)
                        } else {
                            SubscriptionStep.FinishSubscription(
                                manager,
                                null,
                                pendingUser,
                                purchaseData)
                        }
                    }
                }
                else -> {
                    // START and RESTORE land here: logged-in users get Plans, everyone else gets
                    // Start.
                    if (VHXApplication.preferences.isLoggedIn)
                        SubscriptionStep.Plans(manager)
                    else
                        SubscriptionStep.Start(manager)
                }
            }

            // Listen to navigation actions being performed by the subscription step
            step.onNavigationCallback = { handleNavigationAction(it) }

            // Set step as the current step
            setStep(step)

            // If needed, restore the user's subscription after setting the first step
            if (launchMode == LaunchMode.RESTORE) {
                // Runs after setStep, so the step is already current and already stored on the
                // manager.
                step.restoreSubscription()
            }
        }
    }

    /**
     * Makes step current, shows its view by cross-fading or by an immediate swap, reports
     * analytics and stores the step on the manager.
     */
    fun setStep(step: SubscriptionStep<*>, animate: Boolean = true) {
        var oldStep = currentStep
        currentStep = step

        step.view?.let { stepView ->
            when (animate) {
                true -> animateLayout(stepView, oldStep?.view)
                else -> {
                    // On the immediate path the action buttons start hidden, and SetStepRunnable
                    // is posted on the new view 200 ms later.
                    stepView.hideActionButtons(false)
                    requireView().findViewById<FrameLayout>(R.id.container)?.let {
                        oldStep?.view?.let { v ->
                            it.removeView(v)
                        }
                    }
                    requireView().findViewById<FrameLayout>(R.id.container)?.addView(stepView)
                    stepView.postDelayed(SetStepRunnable(stepView), 200)
                }
            }
        }

        (if (step == oldStep) null else step)?.let {
            it.view?.screen?.let {
                AnalyticsClient.sendScreenEvent(it)
            }
        }

        (step as? SubscriptionStep.SignUp)?.let {
            AnalyticsClient.sendEvent(PlatformEventType.COMMUNICATIONS_CONFIRMATION_VIEW)
        }
        subscriptionManager?.currentSubscriptionStep = step
    }

    private fun animateLayout(viewToAdd: View, viewToRemove: View?) {
        if (viewToAdd == viewToRemove) {
            return
        }

        showActionContainer()

        /* animate in */
        viewToAdd.alpha = 0f
        viewToAdd.visibility = View.VISIBLE
        requireView().findViewById<FrameLayout>(R.id.container)?.addView(viewToAdd)
        // Fades the new view in over 400 ms after a 200 ms delay (400 / 2).
        viewToAdd.animate()
                .alpha(1f)
                .setDuration(400)
                .setStartDelay(400 / 2)

        viewToRemove?.let {
            val animation = it.animate()
                    .alpha(0f)
            animation.duration = 400
            it.visibility = View.GONE
            requireView().findViewById<FrameLayout>(R.id.container)?.removeView(it)
        }
    }
    
    private fun handleNavigationAction(action: NavigationActionType) {
        when (action) {
            is NavigationActionType.Finish -> {
                isFinishingStep = true
                // Finishing from Browse or Success enables browsing and refreshes permissions
                // before backing out; any other step only backs out.
                when (currentStep) {
                    is SubscriptionStep.Browse,
                    is SubscriptionStep.Success -> {
                        VHXApplication.preferences.isBrowsingEnabled = true
                        homeActivity?.updatePermission()
                        homeActivity?.onBackPressed()
                    }
                    else -> {
                        homeActivity?.onBackPressed()
                    }
                }
            }
            is NavigationActionType.Next -> {
                // Next honors the action's animate flag, while Back always uses the animated
                // default.
                setStep(action.nextStep, action.animate)
            }
            is NavigationActionType.Back -> {
                setStep(action.previousStep)
            }
        }
    }

    /**
     * Returns true when this fragment consumed the press, and false to let the host handle it.
     */
    override fun onBackPressed(): Boolean {
        var handled = true

        if (isFinishingStep && (VHXApplication.preferences.isBrowsingEnabled || VHXApplication.preferences.isLoggedIn)) {
            // A finished flow with browsing or a login resets the manager to a fresh Start step
            // and passes the press on.
            subscriptionManager?.currentSubscriptionStep = SubscriptionStep.Start(subscriptionManager!!)
            handled = false
        } else if (isFinishingStep) {
            subscriptionManager?.run {
                isFinishingStep = false
                // Otherwise the flow restarts at a Start step wired to the same navigation
                // handler.
                SubscriptionStep.Start(this).apply {
                    onNavigationCallback = { handleNavigationAction(it) }
                }.let {
                    setStep(it)
                }
            } ?: {
                handled = false
            }()
        } else if (currentStep is SubscriptionStep.Start && !VHXApplication.preferences.isBrowsingEnabled) {
            homeActivity?.finish()
        } else if (currentStep is SubscriptionStep.Start) {
            // detaching from container
            handled = false
        } else {
            // Any mid-flow step handles the press itself, and the press counts as handled.
            currentStep?.onBackPressed()
        }

        // Brings the actions panel back after every back press, whichever branch ran.
        showActionContainer()
        return handled
    }

    fun hideActionsContainer() {
        requireView().findViewById<FrameLayout>(R.id.actionsContainer)?.let { actionsContainer ->
            if (actionsContainer.translationX != 0f) {
                return
            }

            // Slides the panel right by its own width, so a 300 px wide panel ends at translationX
            // 300.
            actionsContainer.animate()
                    .setInterpolator(AccelerateDecelerateInterpolator())
                    .translationX(actionsContainer.width.toFloat())
                    .withEndAction(HideActionsEndAction(actionsContainer)).start()
        }
    }

    fun showActionContainer(animate: Boolean = true) {
        requireView().findViewById<FrameLayout>(R.id.actionsContainer)?.let {
            // A translationX of 0 means the panel is already fully shown, so nothing restarts.
            if (it.translationX == 0f) {
                return
            }

            if (animate) {
                // ShowActionsStartAction runs only on the animated path; the immediate branch just
                // resets the position.
                it.animate().setInterpolator(AccelerateDecelerateInterpolator())
                    .translationX(0f)
                    .withStartAction(ShowActionsStartAction(it))
                    .start()
            } else {
                it.translationX = 0f
            }
        }
    }
}
