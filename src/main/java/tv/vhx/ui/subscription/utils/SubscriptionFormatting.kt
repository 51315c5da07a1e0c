/*
 * Turns a store Subscription into the title and description texts of a plan button. String
 * resources are chosen by renewal state and by whether the id is the brand's yearly plan, and the
 * trial period is spelled out with plural resources.
 */
package tv.vhx.ui.subscription.utils

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.inapp.Subscription
import tv.vhx.util.Branded

/** "Monthly · $4.99" or "Yearly · $49.99" by the brand's plan ids; a renewal says so instead. */
fun Subscription.formattedTitle(renewing: Boolean): String {
    // Renewal wins over the plan kind. An id that is not the yearly id falls to monthly, and so
    // does every id when the brand's yearly id is null.
    val format = when {
        renewing -> R.string.subscription_plan_renew_title
        id == Branded.yearlySubscriptionId -> R.string.subscription_plan_yearly_title
        else -> R.string.subscription_plan_monthly_title
    }
    return VHXApplication.context.getString(format, price.orEmpty())
}

/** The free trial (ISO period such as "P7D" read as "7 days") then the price, unless renewing. */
fun Subscription.formattedDescription(renewing: Boolean): String {
    val context = VHXApplication.context
    // A renewal shows no trial, and a period that readablePeriod cannot parse also gives null, so
    // the plain description is used.
    val trial = trialPeriod?.takeUnless { renewing }?.let { readablePeriod(it) }
    val plan = title ?: price.orEmpty()
    return if (trial != null) context.getString(R.string.subscription_plan_trial_description, trial, plan)
    else context.getString(R.string.subscription_plan_description, plan)
}

private fun readablePeriod(period: String): String? {
    // Only one count with one unit matches: "P1Y" gives 1 and Y, while "P1M15D" or a time part
    // such as "PT12H" yields null.
    val match = Regex("^P(\\d+)([DWMY])$").find(period) ?: return null
    val count = match.groupValues[1].toInt()
    val unit = when (match.groupValues[2]) {
        "D" -> R.plurals.subscription_period_days
        "W" -> R.plurals.subscription_period_weeks
        "M" -> R.plurals.subscription_period_months
        else -> R.plurals.subscription_period_years
    }
    // count goes in twice, once to pick the plural form and once as the format argument, so "P7D"
    // formats the days plural with 7.
    return VHXApplication.context.resources.getQuantityString(unit, count, count)
}
