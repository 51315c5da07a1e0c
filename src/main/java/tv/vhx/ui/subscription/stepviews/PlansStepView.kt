/*
 * Builds the plan-choice step of the subscription flow and turns button taps into Option values
 * passed to onSelectedOption. createContentView inflates the TV or mobile layout, attaches click
 * listeners and sets the title, the description and the visibility of the renewal-only views. The
 * monthly and yearly buttons are kept in fields so that setupForSubscriptions, called after
 * createContentView, can fill them from Subscription objects and store each one in the button's
 * tag. onButtonPressed later reads that tag back to build a Monthly or Yearly option.
 */
package tv.vhx.ui.subscription.stepviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.extension.underline
import tv.vhx.inapp.Subscription
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.ui.subscription.utils.IconDescriptionButton
import tv.vhx.ui.subscription.utils.formattedDescription
import tv.vhx.ui.subscription.utils.formattedTitle
import tv.vhx.util.Branded
import tv.vhx.util.Device

/**
 * Step that allows direct product selection (Plan Choice)
 */
class PlansStepView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AbstractStepView(context, attrs, defStyleAttr) {

    /**
     * Monthly and Yearly carry the Subscription taken from the pressed button's tag; the other
     * cases carry no data.
     */
    sealed class Option {
        class Yearly(val subscription: Subscription) : Option()
        class Monthly(val subscription: Subscription) : Option()
        object FreeAccount: Option()
        object RenewSubscription: Option()
        object ShowTermsAndPrivacy: Option()
        object Contact: Option()
        object Restore: Option()
    }

    private var monthlyButton: View? = null
    private var yearlyButton: View? = null

    /**
     * Receives the option built by onButtonPressed; while it is null, presses are dropped.
     */
    var onSelectedOption: ((Option) -> Unit)? = null

    private val layoutResourceId: Int
        get() = when(Device.type) {
            Device.Type.TV -> TV_LAYOUT
            else -> MOBILE_LAYOUT
        }

    /**
     * Read from preferences on every access, so each check in createContentView and
     * setupForSubscriptions sees the current login state. It is true only when the user is logged
     * in and a customer record exists.
     */
    private val renewingSubscription: Boolean
        get() = VHXApplication.preferences.let { preferences ->
            preferences.isLoggedIn && preferences.customer != null
        }

    override val screen get() = if (renewingSubscription) Screen.RENEWAL_GATE else Screen.PLAN_SELECTION

    override fun createContentView(container: ViewGroup) {
        inflate(context, layoutResourceId, container)

        val termsButton = findViewById<TextView>(R.id.subscription_plans_terms_button)
        // Runs only if the layout has a terms button. The disclaimer string depends on the install
        // source, and Branded.name is formatted into it.
        termsButton?.context?.let { context ->
            termsButton.text = String.format(
                context.getString(
                    if (VHXApplication.wasInstalledFromAmazon) {
                        R.string.subscription_plans_subscription_disclaimer_text_amazon
                    } else {
                        R.string.subscription_plans_subscription_disclaimer_text_google
                    }
                ),
                Branded.name
            )
        }

        // Like the other listeners below, this one gets a one-second throttle, which TimeUnit
        // turns into 1000 ms.
        findViewById<View>(R.id.subscription_plans_free_account_button)?.let { freeAccountButton ->
            freeAccountButton.setOnClickListener(FreeAccountClickListener(
                onClickThrottle = TimeUnit.SECONDS.toMillis(1),
                stepView = this
            ))
        }

        // The let returns the button itself, so the field holds the view with its listener
        // attached, or null if the layout has no such view.
        monthlyButton = findViewById<View>(R.id.subscription_plans_monthly_button)?.let { monthlyButton ->
            monthlyButton.setOnClickListener(MonthlyClickListener(
                onClickThrottle = TimeUnit.SECONDS.toMillis(1),
                stepView = this
            ))
            monthlyButton
        }

        yearlyButton = findViewById<View>(R.id.subscription_plans_yearly_button)?.let { yearlyButton ->
            yearlyButton.setOnClickListener(YearlyClickListener(
                onClickThrottle = TimeUnit.SECONDS.toMillis(1),
                stepView = this
            ))
            yearlyButton
         }

        findViewById<TvIasActionView>(R.id.subscription_plans_renew_amazon)?.let { renewAmazonButton ->
            renewAmazonButton.title = VHXApplication.getString(R.string.subscription_plans_renew_button_amazon)
            // The renew button is shown only for Amazon installs and hidden without keeping its
            // space otherwise.
            renewAmazonButton.visibility = if (VHXApplication.wasInstalledFromAmazon) View.VISIBLE else View.GONE
            renewAmazonButton.setOnClickListener(RenewAmazonClickListener(
                onClickThrottle = TimeUnit.SECONDS.toMillis(1),
                stepView = this
            ))
        }

        findViewById<View>(R.id.subscription_plans_already_subscribed_label)?.let {
            it.visibility = if (renewingSubscription) View.VISIBLE else View.GONE
        }

        findViewById<View>(R.id.subscription_plans_restore_button)?.let {  restoreButton ->
            if (restoreButton is TextView) {
                restoreButton.text = restoreButton.context.getString(R.string.subscription_restore_button).underline()
            }

            restoreButton.setOnClickListener(RestoreClickListener(
                onClickThrottle = TimeUnit.SECONDS.toMillis(1),
                stepView = this
            ))

            // Restore is offered only when renewing; a first-time subscriber sees it removed.
            restoreButton.visibility = if (renewingSubscription) View.VISIBLE else View.GONE
        }

        setTitle(if (renewingSubscription) {
            context.getString(R.string.subscription_plans_renew_title_text, Branded.name)
        } else {
            context.getString(R.string.subscription_plans_title_text)
        })

        // Renewal wins over free trial. The free-trial text is used only on the TV layout, so a
        // mobile brand with a free trial still gets the plain description.
        setDescription(if (renewingSubscription) {
            R.string.general_renew_message_tv_text
        } else if (Branded.hasFreeTrial && layoutResourceId == TV_LAYOUT) {
            R.string.subscription_plans_description_text_free_trial
        } else {
            R.string.subscription_plans_description_text
        })
    }

    /**
     * Must run after createContentView, because both button fields are null before it and every
     * subscription would then be skipped. An id matching neither Branded id leaves the button
     * null, and that subscription is ignored. With a list of [monthly, other], only the monthly
     * button is filled and shown. Two subscriptions with the same id leave the later one's text
     * and tag on the button.
     */
    fun setupForSubscriptions(subscriptions: List<Subscription>) {
        for (subscription in subscriptions) {
            var button: View? = null
            when {
                subscription.id == Branded.monthlySubscriptionId -> {
                    button = monthlyButton
                }
                subscription.id == Branded.yearlySubscriptionId -> {
                    button = yearlyButton
                }
            }

            // The two branches are the same, but each smart cast exposes title and description on
            // an unrelated view type.
            when (button) {
                is IconDescriptionButton -> {
                    button.title = subscription.formattedTitle(renewingSubscription)
                    button.description = subscription.formattedDescription(renewingSubscription)
                }
                is TvIasActionView -> {
                    button.title = subscription.formattedTitle(renewingSubscription)
                    button.description = subscription.formattedDescription(renewingSubscription)
                }
            }
            // This tag is what onButtonPressed casts back to Subscription, so a monthly or yearly
            // press needs this method to have run first.
            button?.tag = subscription
            button?.visibility = View.VISIBLE
        }
    }

    internal fun onButtonPressed(view: View) {
        val option = when (view.id) {
            R.id.subscription_plans_free_account_button -> Option.FreeAccount
            R.id.subscription_plans_monthly_button -> Option.Monthly(view.tag as Subscription)
            R.id.subscription_plans_yearly_button -> Option.Yearly(view.tag as Subscription)
            R.id.subscription_plans_renew_amazon -> Option.RenewSubscription
            R.id.subscription_plans_restore_button -> Option.Restore
            else -> return
        }

        onSelectedOption?.invoke(option)
    }

    companion object {
        const val MOBILE_LAYOUT = R.layout.subscription_plans_layout
        const val TV_LAYOUT = R.layout.tv_subscription_plans
    }
}
