/*
 * Shows the last waiting step of a subscription sign-up: a spinner while work finishes, and after
 * a failure a retry screen with a contact-support link and a finish-later action. The view keeps a
 * nullable state (null, INITIAL or ERROR). showLoading, hideLoading, showNetworkError and setState
 * all branch on it, and the device type decides which layout and which spinner are used. Attaching
 * the view runs an entrance animation that sets INITIAL and starts the spinner, at once on non-TV
 * devices and after a posted 2000 ms delay on TV. Callers report failure through setState(ERROR),
 * which fades in the error texts; the retry click returns the view to INITIAL before calling
 * onRetryButtonClick.
 */
package tv.vhx.ui.subscription.stepviews.signup

import android.app.AlertDialog
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.extension.underline
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.ui.subscription.utils.IconDescriptionButton
import tv.vhx.util.Device

/**
 * Loading step view
 */
class FinishSubscriptionStepView(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : AbstractStepView(context, attrs, defStyleAttr) {

    companion object {
        @JvmField
        val MOBILE_LAYOUT = R.layout.subscription_setting_thins_up_layout
        @JvmField
        val TV_LAYOUT = R.layout.tv_subscription_setting_thins_up_layout
    }

    /**
     * The state decides which spinner showLoading and hideLoading animate and which transitions
     * setState will perform.
     */
    enum class State {
        INITIAL,
        ERROR
    }

    /**
     * Readable from outside but changed only by runEntranceAnimation, showNetworkError and
     * showInitialState. It stays null until the view is attached, so setState calls made before
     * then do nothing.
     */
    var state: State? = null
        private set

    private var supportButton: TextView? = null
        private set


    /**
     * Held as a plain View; retryIconDescriptionButton casts it when a title change is needed.
     */
    private var retryButton: View? = null
        private set

    /**
     * This spinner sits inside the retry button and replaces progressBar for the ERROR state on
     * non-TV devices.
     */
    private var buttonProgressBar: ProgressBar? = null

    /**
     * One instance is kept so that hideLoading can cancel the delayed TV spinner through
     * removeCallbacks.
     */
    private val showLoadingRunnable = Runnable { showLoading() }

    /**
     * Called after the retry click has already moved the view back to INITIAL; the default does
     * nothing.
     */
    var onRetryButtonClick: () -> Unit =
            {
                //Left empty on purpose
            }

    /**
     * Called by the finish-later action and by the OK button of the repeat-error dialog in
     * setState.
     */
    var onContinueLaterClick: () -> Unit =
            {
                //Left empty on purpose
            }

    /**
     * Read again on each access, so the inflated layout follows Device.getType at the time
     * createContentView runs.
     */
    private val layoutResourceId: Int
        get() {
            return when (Device.getType()) {
                Device.Type.TV -> TV_LAYOUT
                else -> MOBILE_LAYOUT
            }
        }

    /**
     * Null when the retry view is missing or is not an IconDescriptionButton, and then showLoading
     * skips clearing its title.
     */
    private val retryIconDescriptionButton: IconDescriptionButton?
        get() = retryButton as? IconDescriptionButton

    /**
     * Inflates the device-specific layout into the container and wires the click handlers. Every
     * lookup may return null, so a layout without one of these views just leaves that field null
     * and skips its listener.
     */
    override fun createContentView(container: ViewGroup) {
        inflate(context, layoutResourceId, container)

        supportButton = findViewById<TextView>(R.id.new_account_support_button)?.apply {
            val supportText = context.getString(R.string.general_contact_support_text)
            // The help notice is a format string that receives the support text, and underline
            // then marks that same substring, so both calls must use the same supportText.
            val notice = String.format(context.getString(R.string.subscription_plans_help_notice_text), supportText)
            text = notice.underline(supportText)

            setOnClickListener(object : SafeOnClickListener() {
                override fun onSafeClick(view: View) {
                    // Runs only while activity is non-null, and it needs the host activity to be a
                    // TwoFactorAuth.
                    activity?.let { (it as TwoFactorAuth).openFreshdeskInBrowser(view.context, null) }
                }
            })
        }

        retryButton = findViewById<View>(R.id.new_account_retry_button)?.apply {
            // The listener gets a delay of TimeUnit.SECONDS.toMillis(1), which is 1000 ms, as does
            // the finish-later listener; the support listener uses its default.
            setOnClickListener(object : SafeOnClickListener(delay = TimeUnit.SECONDS.toMillis(1)) {
                override fun onSafeClick(view: View) {
                    // The state changes first, so from ERROR the screen starts fading back to the
                    // initial texts and hides the retry and support buttons before the caller's
                    // retry work begins.
                    setState(State.INITIAL)
                    onRetryButtonClick.invoke()
                }
            })
        }

        buttonProgressBar = findViewById(R.id.new_account_retry_button_progress)
        findViewById<TvIasActionView>(R.id.new_account_finish_later)?.apply {
            setOnClickListener(object : SafeOnClickListener(delay = TimeUnit.SECONDS.toMillis(1)) {
                override fun onSafeClick(view: View) {
                    onContinueLaterClick.invoke()
                }
            })
        }

        // Also called at the start of each showLoading, with the same false argument.
        hideActionButtons(false)
    }

    /**
     * On non-TV devices the view reports that it runs its own animations, while TV keeps the base
     * class answer.
     */
    override fun handleOwnAnimations(): Boolean {
        return when (Device.getType()) {
            Device.Type.TV -> super.handleOwnAnimations()
            else -> true
        }
    }

    /**
     * The entrance animation runs on every attach, so detaching and reattaching repeats it. On TV
     * this resets the state to INITIAL each time.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        runEntranceAnimation()
    }

    /**
     * Switches the screen to its error form. The guard makes repeated calls while in ERROR do
     * nothing, so the analytics screen event is sent once each time the view enters ERROR.
     */
    override fun showNetworkError() {
        if (state != State.ERROR) {
            AnalyticsClient.sendScreenEvent(Screen.RETRY_REGISTRATION)
            // The first hideLoading hides the initial state's full-screen spinner. State must be
            // ERROR before the second, which picks the ERROR branch: on TV it focuses the retry
            // button after 400 ms, elsewhere it hides the button-embedded spinner.
            hideLoading()
            state = State.ERROR
            hideLoading()
            // The description fades out over 300 ms and is then emptied and collapsed, so the
            // error screen shows only the new title.
            descriptionTextView?.apply {
                animate()
                        .alpha(0f)
                        .setDuration(300)
                        .withEndAction {
                            text = ""
                            visibility = View.GONE
                        }
                        .start()
            }

            // The title cross-fades: 300 ms out, the text is swapped to the try-again title, then
            // 300 ms back in, 600 ms in total.
            titleTextView?.apply {
                animate()
                        .alpha(0f)
                        .setDuration(300)
                        .withEndAction {
                            text = context.getString(R.string.subscription_receipt_try_again_error_title)
                            animate()
                                    .alpha(1f)
                                    .setDuration(300)
                                    .start()
                        }
                        .start()
            }
        }
    }

    /**
     * The Loading screens has 2 possible states
     *  - Initial State, that is the default and it is showed when you enter a subscription plan
     *  - Error State, that is showed when a subscription could not be completed
     */
    override fun showLoading() {
        // Each branch below fades a spinner to alpha 1 over 300 ms and makes it visible and
        // indeterminate as the animation starts.
        hideActionButtons(false)

        // The null branch and the INITIAL branch run the same full-screen spinner animation, so a
        // call made before any state is set behaves like INITIAL.
        if (state == null) {
            progressBar?.apply {
                animate()
                        .alpha(1f)
                        .setDuration(300)
                        .withStartAction {
                            visibility = View.VISIBLE
                            isIndeterminate = true
                        }
                        .withEndAction {
                            alpha = 1f
                            visibility = View.VISIBLE
                            isEnabled = true
                        }
                        .start()
            }
        } else {
            when (state!!) {
                State.INITIAL ->
                    progressBar?.apply {
                        animate()
                                .alpha(1f)
                                .setDuration(300)
                                .withStartAction {
                                    visibility = View.VISIBLE
                                    isIndeterminate = true
                                }
                                .withEndAction {
                                    alpha = 1f
                                    visibility = View.VISIBLE
                                    isEnabled = true
                                }
                                .start()
                    }
                State.ERROR -> {
                    retryIconDescriptionButton?.setTitle(null)

                    // When loading starts in ERROR, TV reuses the full-screen progressBar while
                    // other devices show buttonProgressBar inside the retry button.
                    when (Device.getType()) {
                        Device.Type.TV -> {
                            progressBar?.apply {
                                animate()
                                        .alpha(1f)
                                        .setDuration(300)
                                        .withStartAction {
                                            visibility = View.VISIBLE
                                            isIndeterminate = true
                                        }
                                        .withEndAction {
                                            alpha = 1f
                                            visibility = View.VISIBLE
                                            isIndeterminate = true
                                        }
                                        .start()
                            }
                        }
                        else -> {
                            buttonProgressBar?.apply {
                                animate()
                                        .alpha(1f)
                                        .setDuration(300)
                                        .withStartAction {
                                            visibility = View.VISIBLE
                                            isIndeterminate = true
                                        }
                                        .withEndAction {
                                            alpha = 1f
                                            isIndeterminate = true
                                        }
                                        .start()
                            }
                        }
                    }
                }
            }
        }
    }

    override fun hideLoading() {
        // A pending delayed spinner is cancelled first, so a result that arrives within the 2000
        // ms TV delay keeps that spinner from appearing later.
        VHXApplication.uiHandler.removeCallbacks(showLoadingRunnable)

        // Fades the full-screen spinner out over 300 ms and then stops it. INVISIBLE keeps its
        // layout space, unlike the GONE used for the button spinner.
        if (state == null) {
            progressBar?.apply {
                animate()
                        .alpha(0f)
                        .setDuration(300)
                        .withEndAction {
                            isIndeterminate = false
                            visibility = View.INVISIBLE
                        }
                        .start()
            }
        } else {
            when (state!!) {
                State.INITIAL -> progressBar?.apply {
                    animate()
                            .alpha(0f)
                            .setDuration(300)
                            .withEndAction {
                                isIndeterminate = false
                                visibility = View.INVISIBLE
                            }
                            .start()
                }
                State.ERROR -> {
                    when (Device.getType()) {
                        Device.Type.TV -> {
                            postDelayed({
                                retryButton?.requestFocus()
                            }, 400)
                        }
                        else -> {
                            // After the 300 ms fade the button spinner leaves the layout and the
                            // retry button is set fully opaque again.
                            buttonProgressBar?.apply {
                                animate()
                                        .alpha(0f)
                                        .setDuration(300)
                                        .withEndAction {
                                            isIndeterminate = false
                                            visibility = View.GONE
                                            retryButton?.alpha = 1f
                                        }
                                        .start()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts the view into INITIAL with the working title. TV sets the texts at once and delays the
     * spinner. Other devices animate the texts and start the spinner right away, but only when the
     * state is not already INITIAL.
     */
    private fun runEntranceAnimation() {
        when (Device.getType()) {
            Device.Type.TV -> {
                state = State.INITIAL
                setTitle(context.getString(R.string.subscription_settings_things_text))
                setDescription(null)
                // If hideLoading runs within these 2000 ms, the runnable is removed and
                // showLoading is never triggered from here.
                VHXApplication.uiHandler.postDelayed(showLoadingRunnable, 2000)
            }
            else -> {
                if (state != State.INITIAL) {
                    state = State.INITIAL
                    // The description is emptied as it fades out, while the title cross-fades to
                    // the working text over 600 ms.
                    descriptionTextView?.apply {
                        animate()
                                .alpha(0f)
                                .setDuration(300)
                                .withEndAction {
                                    text = ""
                                    visibility = View.GONE
                                }
                                .start()
                    }

                    titleTextView?.apply {
                        animate()
                                .alpha(0f)
                                .setDuration(300)
                                .withEndAction {
                                    text = context.getString(R.string.subscription_settings_things_text)
                                    animate()
                                            .alpha(1f)
                                            .setDuration(300)
                                            .start()
                                }
                                .start()
                    }

                    descriptionTextView?.apply {
                        animate()
                                .alpha(1f)
                                .setDuration(300)
                                .withStartAction {
                                    visibility = View.VISIBLE
                                }
                                .withEndAction {
                                    alpha = 1f
                                    visibility = View.VISIBLE
                                }
                                .start()
                    }
                    // At this point the state is already INITIAL, so showLoading takes the
                    // full-screen spinner branch.
                    showLoading()
                }
            }
        }

    }

    /**
     * Acts on the current state. INITIAL to ERROR shows the error screen, ERROR to INITIAL
     * restores the initial screen, and ERROR to ERROR opens a dialog on non-TV devices. INITIAL to
     * INITIAL, and any request made while the state is still null, do nothing. Only the ERROR to
     * INITIAL path uses onAnimationFinished.
     */
    fun setState(state: State, onAnimationFinished: () -> Unit = {}) {
        this.state?.let { currentState ->
            when (currentState) {
                State.INITIAL -> {
                    when (state) {
                        State.ERROR -> showNetworkError()
                        else -> {

                        }
                    }
                }
                State.ERROR -> {
                    when (state) {
                        State.INITIAL -> {
                            showInitialState(onAnimationFinished)
                        }
                        State.ERROR -> {
                            // TV shows nothing for a repeated error. In the dialog, Cancel only
                            // dismisses it.
                            if (Device.getType() != Device.Type.TV)
                                AlertDialog
                                        .Builder(context, R.style.ThemedDialog)
                                        .setTitle(R.string.subscription_receipt_try_again_error_title)
                                        .setMessage(R.string.subscription_receipt_try_again_error_message)
                                        .setNegativeButton(R.string.general_cancel_button, null)
                                        .setPositiveButton(R.string.general_ok_button) { _, _ ->
                                            onContinueLaterClick.invoke()
                                            // After the finish-later callback, the stored failed
                                            // subscription in preferences is set to null.
                                            VHXApplication.preferences.failSubscription = null
                                        }
                                        .show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Reverses the error screen. The retry and support buttons fade out and leave the layout, and
     * the description and title cross-fade to the initial texts, each taking 300 ms to fade out
     * and 300 ms to fade back in.
     */
    private fun showInitialState(onAnimationFinished: () -> Unit) {
        // Because of this guard, a call made while already in INITIAL does nothing, and
        // onAnimationFinished is never invoked.
        if (state != State.INITIAL) {
            this.state = State.INITIAL
            retryButton?.apply {
                animate()
                        .alpha(0f)
                        .setDuration(300)
                        .withEndAction {
                            visibility = View.GONE
                        }
                        .start()
            }

            supportButton?.apply {
                animate()
                        .alpha(0f)
                        .setDuration(300)
                        .withEndAction {
                            visibility = View.GONE
                        }
                        .start()
            }

            descriptionTextView?.apply {
                animate()
                        .alpha(0f)
                        .setDuration(300)
                        .withEndAction {
                            text = context.getString(R.string.signup_address_description_text)
                            animate()
                                    .alpha(1f)
                                    .setDuration(300)
                                    .start()
                        }
                        .start()
            }

            titleTextView?.apply {
                animate()
                        .alpha(0f)
                        .setDuration(300)
                        .withEndAction {
                            text = context.getString(R.string.subscription_settings_things_text)
                            // The callback runs at the midpoint, about 300 ms after the call, once
                            // the new title text is set but before it fades back in. It never runs
                            // if titleTextView is null.
                            onAnimationFinished.invoke()
                            animate()
                                    .alpha(1f)
                                    .setDuration(300)
                                    .start()
                        }
                        .start()
            }
        }
    }
}
