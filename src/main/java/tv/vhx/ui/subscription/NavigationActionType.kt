package tv.vhx.ui.subscription

import tv.vhx.ui.subscription.stepviews.AbstractStepView

/** What a subscription step asks of the screen that shows it. */
sealed class NavigationActionType {
    /**
     * With animate false the next step is shown without its transition.
     */
    class Next(val nextStep: SubscriptionStep<AbstractStepView>, val animate: Boolean = true) : NavigationActionType()
    class Back(val previousStep: SubscriptionStep<AbstractStepView>) : NavigationActionType()
    object Finish : NavigationActionType()
}
