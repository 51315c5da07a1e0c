/*
 * Hosts a multi-step subscription flow inside one content container. setupCurrentStep builds a
 * SubscriptionManager from the home activity, picks the start step and routes that step's
 * navigation callback into handleNavigation. handleNavigation and the back handling both end in
 * setStep, which swaps step views with fades, sends analytics, stores the step in the manager and
 * refreshes the back and close buttons. currentStep and isFinishingStep are the shared state:
 * setStep writes currentStep, and a Finish action sets isFinishingStep so that the next back press
 * resets the flow instead of stepping backward.
 */
package tv.vhx.ui.subscription

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import java.util.concurrent.TimeUnit
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.extension.fadeIn
import tv.vhx.extension.fadeOut
import tv.vhx.extension.lazyBind
import tv.vhx.extension.onClick
import tv.vhx.extension.scaleTopCenter
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.ui.subscription.stepviews.signup.FinishSubscriptionStepView
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager

class SubscriptionFragment : BaseFragment() {
    companion object {
        /**
         * Argument keys written by the factory methods and read back in onCreate.
         */
        private const val SKIP_START_STEP_KEY = "SubscriptionFragment.SkipStart"
        private const val LAUNCH_FOR_RENEW_STEP_KEY = "SubscriptionFragment.LaunchForRenew"

        /**
         * Only the skip flag is stored here, so the renew flag reads as false in onCreate.
         */
        fun newInstance(skipStartStep: Boolean = false): SubscriptionFragment {
            val fragment = SubscriptionFragment()

            val args = Bundle()
            args.putBoolean(SKIP_START_STEP_KEY, skipStartStep)
            fragment.arguments = args

            return fragment
        }

        /**
         * Only the renew flag is stored here, so skipStart falls back to false.
         */
        fun newInstanceForRenew(): SubscriptionFragment {
            val fragment = SubscriptionFragment()
            val args = Bundle()
            args.putBoolean(LAUNCH_FOR_RENEW_STEP_KEY, true)
            fragment.arguments = args
            return fragment
        }
    }

    // Views

    private val backgroundImageView: ImageView? by lazyBind(R.id.subscription_fragment_background)

    private val backButton: View? by lazyBind(R.id.subscription_fragment_back_button)

    private val closeButton: View? by lazyBind(R.id.subscription_fragment_close_button)

    private val blurView: View? by lazyBind(R.id.subscription_fragment_blur_view)

    private val stepContentContainer: ViewGroup? by lazyBind(R.id.subscription_fragment_content)

    // Properties

    private val subscriptionStepViewMaxWidth: Int by lazy { resources.getDimensionPixelSize(R.dimen.subscription_step_max_width) }

    /**
     * Rebuilt on every setupCurrentStep call, and null when the home activity or its
     * subscriptionHandler is missing, in which case no step is shown.
     */
    private var subscriptionManager: SubscriptionManager? = null

    private var skipStart = false
    private var launchedForRenew = false

    /**
     * Set when a step sends Finish. onBackPressed reads it to decide whether to reset the flow to
     * Start.
     */
    private var isFinishingStep = false

    /**
     * Stays null until setupCurrentStep finds a manager. onResume retries setup while it is null.
     */
    private var currentStep: SubscriptionStep<out AbstractStepView>? = null

    // Fragment lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Missing arguments and missing keys both give false.
        skipStart = arguments?.getBoolean(SKIP_START_STEP_KEY, false) ?: false
        launchedForRenew = arguments?.getBoolean(LAUNCH_FOR_RENEW_STEP_KEY, false) ?: false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflate(inflater, R.layout.fragment_subscription, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both buttons go through onNavigationButtonPressed, keyed by their view id, with a
        // one-second (1000 ms) value passed to onClick.
        backButton?.let { button ->
            button.onClick(TimeUnit.SECONDS.toMillis(1)) {
                onNavigationButtonPressed(button.id)
            }
        }
        closeButton?.let { button ->
            button.onClick(TimeUnit.SECONDS.toMillis(1)) {
                onNavigationButtonPressed(button.id)
            }
        }

        // Starts hidden. setStep fades it in for every step except Start.
        blurView?.visibility = View.INVISIBLE

        val smallDimension = Device.getSmallerScreenDimension()
        stepContentContainer?.let {
            // The width is capped at the step maximum. For example, a 1080 px smaller side with an
            // 800 px max gives 800, while 720 px gives 720.
            it.layoutParams?.width = if (smallDimension > subscriptionStepViewMaxWidth) subscriptionStepViewMaxWidth else smallDimension
        }

        backgroundImageView?.scaleTopCenter()

        // May return early without a step when there is no home activity yet. onResume tries
        // again.
        setupCurrentStep()
    }

    override fun onResume() {
        super.onResume()

        if (currentStep == null) {
            setupCurrentStep()
        }

        // Forwards the resume to the active step, including one that was just created above.
        currentStep?.onResume()
    }

    private fun setupCurrentStep() {
        val homeActivity = getHomeActivity()
        val subscriptionHandler = homeActivity?.subscriptionHandler
        subscriptionManager = if (homeActivity != null && subscriptionHandler != null) {
            SubscriptionManager(homeActivity, subscriptionHandler)
        } else {
            null
        }

        val manager = subscriptionManager ?: return

        // Starts from the step the manager reports, then adjusts it below for the launch context.
        var startStep = manager.currentSubscriptionStep

        /*
            There are several cases where startStep needs to be adjusted to fit the context in which
            the subscription screen is launched.
         */
        if (launchedForRenew) {
            // When launched for a renewal, show the plans screen only
            startStep = SubscriptionStep.Plans(manager)
        } else if (VHXApplication.preferences.isLoggedIn && startStep is SubscriptionStep.Start) {
            // Logged-in users don't see the onboarding screen
            startStep = SubscriptionStep.Plans(manager)
        }

        // The callback is attached before setStep, so Next, Back and Finish from this step reach
        // handleNavigation.
        startStep.onNavigationCallback = {
            handleNavigation(it)
        }
        setStep(startStep)
    }

    // Changing step

    fun setStep(newStep: SubscriptionStep<out AbstractStepView>) {
        // The previous step is kept so its view can be removed and a repeated screen event can be
        // suppressed.
        val previousStep = currentStep
        currentStep = newStep

        newStep?.let {
            // The blur fades out (300 ms) on Start and fades in on every other step.
            if (it is SubscriptionStep.Start) {
                blurView?.fadeOut(300)
            } else if (it !is SubscriptionStep.Start) {
                blurView?.fadeIn(300)
            }

            animateLayout(it, previousStep)
        }

        // Report AE event
        val stepToSend = newStep.takeIf { newVal -> newVal != previousStep }
        stepToSend?.view?.screen?.let { screen -> AnalyticsClient.sendScreenEvent(screen) }

        // Report AE event
        if (newStep is SubscriptionStep.SignUp) {
            // The sign-up step also reports a communications confirmation view each time it is
            // set.
            AnalyticsClient.sendEvent(PlatformEventType.COMMUNICATIONS_CONFIRMATION_VIEW)
        }

        // The manager is kept in sync so its currentSubscriptionStep matches what is shown.
        subscriptionManager?.currentSubscriptionStep = newStep
        // Button visibility depends on currentStep, so this must run after the assignment above.
        setupNavigationButtons()
    }

    private fun animateLayout(nextStep: SubscriptionStep<out AbstractStepView>, oldStep: SubscriptionStep<out AbstractStepView>?) {
        // If the view is the same, nothing is added or removed, which keeps the container from
        // receiving the same view twice.
        if (nextStep.view == oldStep?.view) {
            return
        }

        nextStep.view?.let {
            it.isFocusable = true
            stepContentContainer?.addView(it)
            // Steps that animate themselves skip the default fade.
            if (!it.handleOwnAnimations()) {
                it.alpha = 0F
                it.visibility = View.VISIBLE

                // Fades in over 400 ms after a 200 ms delay (400 / 2).
                it.animate()
                    .alpha(1F)
                    .setDuration(400L)
                    .startDelay = 400L / 2
            }
            // Requests a re-layout of the root 100 ms later, after the view has been added.
            view?.let { rootView -> rootView.postDelayed({ rootView.requestLayout() }, 100) }
        }

        oldStep?.view?.let {
            // The old view gets a fade, then is made non-focusable, hidden and detached from the
            // container.
            it.animate()
                .alpha(0F)
                .setDuration(400L)

            it.isFocusable = false
            it.visibility = View.GONE

            stepContentContainer?.removeView(it)
        }
    }

    // Navigation

    fun setupNavigationButtons() {
        // INVISIBLE rather than GONE keeps the button's space. Back shows only when a previous
        // step exists and the step is not final.
        val hasBackStep = currentStep?.previousStep != null
        var backButtonVisibility = if (hasBackStep && currentStep?.isFinalStep == false) View.VISIBLE else View.INVISIBLE

        backButton?.visibility = backButtonVisibility

        // Null unless the current view is a FinishSubscriptionStepView.
        val finishStepState = (currentStep?.view as? FinishSubscriptionStepView)?.state
        // Close hides on a final step, or on Start when browsing is disabled, unless the finish
        // view is in ERROR. For example, a final step in ERROR still shows close.
        var closeButtonVisibility = if (finishStepState != FinishSubscriptionStepView.State.ERROR &&
                (currentStep?.isFinalStep == true || (!VHXApplication.preferences.isBrowsingEnabled && currentStep is SubscriptionStep.Start))) View.INVISIBLE else View.VISIBLE
        closeButton?.visibility = closeButtonVisibility
    }

    fun onNavigationButtonPressed(viewId: Int) {
        when (viewId) {
            // The back button goes through the host activity's back handling, not straight to the
            // step.
            R.id.subscription_fragment_back_button -> {
                val homeActivity = getHomeActivity()
                homeActivity?.onBackPressed()
            }

            R.id.subscription_fragment_close_button -> {
                // Close asks the step to finish, which may come back here as a Finish action.
                currentStep?.finish()
            }
        }
    }

    // Sub-flow handling

    private fun handleNavigation(navigationActionType: NavigationActionType) {
        when (navigationActionType) {
            is NavigationActionType.Next -> {
                setStep(navigationActionType.nextStep)
            }

            is NavigationActionType.Back -> {
                setStep(navigationActionType.previousStep)
            }

            is NavigationActionType.Finish -> {
                // Marks the flow as finishing before the host's back handling runs, so
                // onBackPressed takes the reset branches.
                isFinishingStep = true

                // What Finish does depends on which step is current when it arrives.
                when (currentStep) {
                    is SubscriptionStep.Plans -> {
                        val activity = getHomeActivity()
                        activity?.onBackPressed()
                    }

                    is SubscriptionStep.SwitchAPIEndpoint -> {
                        // The new base URL is stored before RestClient.reset() and sign-out.
                        val targetUrl = (currentStep as SubscriptionStep.SwitchAPIEndpoint).targetServerURI
                        VHXApplication.preferences.baseUrl = targetUrl
                        RestClient.reset()

                        getHomeActivity()?.signOut()
                    }

                    is SubscriptionStep.Success -> {
                        // The fragment is backed out first, then the activity is told the
                        // subscription succeeded.
                        getHomeActivity()?.onBackPressed()
                        getHomeActivity()?.onSubscribeSuccess()
                    }

                    is SubscriptionStep.Browse -> {
                        // Browsing is enabled before going back, so onBackPressed sees
                        // isFinishingStep and browsing, resets the manager to Start and returns
                        // false.
                        VHXApplication.preferences.isBrowsingEnabled = true
                        getHomeActivity()?.onBackPressed()
                    }

                    else -> {
                        getHomeActivity()?.onBackPressed()
                    }
                }
            }
        }
    }

    override fun onBackPressed(): Boolean {
        // When finishing and the user may browse or is logged in, only the manager's step is reset
        // to Start, and false is returned.
        return if (isFinishingStep && (VHXApplication.preferences.isBrowsingEnabled || VHXApplication.preferences.isLoggedIn)) {
            // Reset subscription flow to START step
            subscriptionManager?.let { manager -> manager.currentSubscriptionStep = SubscriptionStep.Start(manager) }

            false
        } else if (isFinishingStep) {
            // When finishing without browsing or login, the flag is cleared, a fresh Start step
            // with its callback is shown, and true is returned. With no manager, false is
            // returned.
            subscriptionManager?.let { manager ->
                isFinishingStep = false

                val step = SubscriptionStep.Start(manager)
                step.onNavigationCallback = {
                    handleNavigation(it)
                }
                setStep(step)

                true
            } ?: false
        } else {
            // Returns false on Start, or when skipStart is set and the only earlier step is Start.
            // Otherwise the current step handles back and true is returned.
            if (currentStep is SubscriptionStep.Start || (skipStart && currentStep?.previousStep is SubscriptionStep.Start)) {
                false
            } else {
                currentStep?.onBackPressed()

                true
            }
        }
    }

    // Configuration change handling

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Reloads the themed background drawable, since the theme attribute can resolve
        // differently under the new configuration.
        backgroundImageView?.let {
            it.setImageResource(ThemeManager.getAttributeDrawable(it.context, R.attr.subscriptionBackground))
        }
    }
}
