/*
 * Builds the entry step of the subscription flow, offering sign-up, sign-in, browse and restore,
 * and reports the tapped choice through onSelectedOption. createContentView inflates the
 * device-specific layout, anchors the content to the bottom, stores the buttons in fields, wires
 * D-pad focus between them and applies brand-driven text and visibility. setBrowseOptionVisible
 * and updateSubscribeButton work on those stored buttons, so before createContentView has run they
 * do nothing. onButtonPressed maps a view id to an Option.
 */
package tv.vhx.ui.subscription.stepviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.ui.subscription.utils.IconDescriptionButton
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager

class StartStepView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AbstractStepView(context, attrs, defStyleAttr) {

    enum class Option {
        SIGN_UP, BROWSE, SIGN_IN, RESTORE
    }

    var onSelectedOption: ((Option) -> Unit)? = null

    private var signUpButton: View? = null
    private var signInButton: View? = null
    private var browseButton: View? = null
    private var restoreButton: View? = null
    private var termsTextView: TextView? = null
    private var contactButton: TextView? = null

    private val layoutResourceId: Int
        get() = when(Device.type) {
            Device.Type.TV -> TV_LAYOUT
            else -> MOBILE_LAYOUT
        }

    /**
     * When browsing is disabled, this step is the welcome gate; otherwise it is reported as a
     * roadblock.
     */
    override val screen get() = if (!VHXApplication.preferences.isBrowsingEnabled) {
        Screen.WELCOME_GATE
    } else {
        Screen.ROADBLOCK
    }

    fun isBrowseOptionVisible(): Boolean {
        return (browseButton?.visibility == View.VISIBLE)
    }

    /**
     * Rewires the focus chain so that D-pad navigation never lands on a hidden Browse button. When
     * shown, sign-in moves down to Browse and restore moves up to it; when hidden, sign-in and
     * restore point at each other. The method does nothing if the layout has no Browse button.
     */
    fun setBrowseOptionVisible(value: Boolean) {
        browseButton?.let { browseButton ->
            val newVisibility: Int
            if (value) {
                signInButton?.nextFocusDownId = browseButton.id
                restoreButton?.nextFocusUpId = browseButton.id
                newVisibility = View.VISIBLE
            } else {
                signInButton?.let { signInButton ->
                    restoreButton?.nextFocusUpId = signInButton.id
                }
                restoreButton?.let { restoreButton ->
                    signInButton?.nextFocusDownId = restoreButton.id
                }
                newVisibility = if (Branded.signInOnly) {
                    // only hide Browse button, but keep space
                    View.INVISIBLE
                } else {
                    // General case (Subscription + SignIn): remove browse button and its space
                    View.GONE
                }
            }
            browseButton.visibility = newVisibility
        }
    }

    override fun createContentView(container: ViewGroup) {
        inflate(context, layoutResourceId, container)

        // Anchor the step content to the bottom and let its container wrap its height
        stepRootView?.let { stepRootView ->
            (stepRootView.layoutParams as? RelativeLayout.LayoutParams)?.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        }
        contentContainerView?.layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT

        setLogoDrawable(ContextCompat.getDrawable(context, ThemeManager.getAttributeDrawable(context, R.attr.floatingLogo)))

        signUpButton = findViewById<View>(R.id.start_sign_up_button)?.apply {
            setOnClickListener(SignUpClickListener(
                onClickThrottle = TimeUnit.SECONDS.toMillis(1),
                stepView = this@StartStepView
            ))
        }
        browseButton = findViewById<View>(R.id.start_browse_button)?.apply {
            setOnClickListener(BrowseClickListener(
                onClickThrottle = TimeUnit.SECONDS.toMillis(1),
                stepView = this@StartStepView
            ))
        }
        restoreButton = findViewById(R.id.start_restore_button)
        // On mobile the restore button gets the throttled listener. On TV a plain listener calls
        // onButtonPressed directly with the view id.
        if (layoutResourceId != TV_LAYOUT) {
            restoreButton?.setOnClickListener(
                RestoreClickListener(
                    onClickThrottle = TimeUnit.SECONDS.toMillis(1),
                    stepView = this@StartStepView
                )
            )

        } else {
            restoreButton?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    onButtonPressed(v.id)
                }
            })
        }

        // Sign-in-only brands use a separate button id. The focus links below need only the id, so
        // they can be set before that button is found.
        val signInButtonId = if (Branded.signInOnly) R.id.start_sign_in_only_sign_in_button else R.id.start_sign_in_button

        signUpButton?.nextFocusDownId = signInButtonId
        browseButton?.nextFocusUpId = signInButtonId

        signInButton = findViewById<View>(signInButtonId)?.apply {
            setOnClickListener(SignInClickListener(
                onClickThrottle = TimeUnit.SECONDS.toMillis(1),
                stepView = this@StartStepView
            ))
            visibility = View.VISIBLE
        }

        updateSubscribeButton()


        // On mobile the brand name goes on its own line of the title.
        val titleBrandName = if (layoutResourceId != TV_LAYOUT) "\n${Branded.name}" else Branded.name

        setTitle(context.getString(R.string.subscription_start_title_text, titleBrandName))

        if (Branded.isAvod) {
            setDescription(context.getString(R.string.subscription_description_text_avod))
            termsTextView?.visibility = View.VISIBLE
            contactButton?.visibility = View.VISIBLE
        } else {
            setDescription(context.getString(R.string.subscription_start_description_text))
        }

        // This runs after the AVOD branch, so an AVOD brand that is also sign-in-only ends with
        // the sign-in-only description.
        if (Branded.signInOnly) {
            setDescription(context.getString(R.string.subscription_start_description_text_sign_in_only))
            signUpButton?.visibility = View.GONE
            termsTextView?.visibility = View.INVISIBLE
        }

        // INVISIBLE keeps the restore button's space in the layout even when the brand has no
        // restore option.
        restoreButton?.visibility = if (!Branded.hasRestoreButton) View.INVISIBLE else View.VISIBLE

    }

    /**
     * The label is chosen in priority order: AVOD, then resuming a pending purchase, then free
     * trial, then plain subscribe. An AVOD brand with pending purchase data still gets the AVOD
     * label. The safe casts make this a no-op if the button is missing or of another type. It is
     * public, so the label can be refreshed after the pending purchase state changes.
     */
    fun updateSubscribeButton() {
        val isResume = VHXApplication.preferences.pendingSubscriptionPurchaseData != null

        val signUpText = when {
            Branded.isAvod -> context.getString(R.string.subscription_start_create_account_button_avod)
            isResume -> context.getString(R.string.subscription_resume_registration_button)
            Branded.hasFreeTrial -> context.getString(R.string.subscription_create_account_button_free_trial)
            else -> context.getString(R.string.subscription_subscribe_button)
        }

        when (layoutResourceId) {
            MOBILE_LAYOUT -> (signUpButton as? IconDescriptionButton)?.title = signUpText
            TV_LAYOUT -> (signUpButton as? TvIasActionView)?.title = signUpText

        }
    }

    /**
     * Unlike the plans step, an unrecognised id still fires the callback and falls back to
     * SIGN_IN. Both sign-in button ids map to SIGN_IN as well.
     */
    internal fun onButtonPressed(viewId: Int) {
        onSelectedOption?.invoke(
            when(viewId) {
                R.id.start_sign_up_button -> Option.SIGN_UP
                R.id.start_sign_in_button -> Option.SIGN_IN
                R.id.start_sign_in_only_sign_in_button -> Option.SIGN_IN
                R.id.start_browse_button -> Option.BROWSE
                R.id.start_restore_button -> Option.RESTORE
                else -> Option.SIGN_IN
            }
        )
    }

    companion object {
        const val MOBILE_LAYOUT = R.layout.subscription_start_layout
        const val TV_LAYOUT = R.layout.tv_subscription_start
    }
}
