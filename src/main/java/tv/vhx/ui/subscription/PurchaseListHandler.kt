/*
 * Decides where a subscription step goes once the device's existing purchases are known. It reads
 * two preference flags, then asks the step for the user's subscription status and takes the first
 * matching case in order. An active subscription goes to SignIn, and a forced purchase finishes
 * with an existing purchase. Other existing purchases prompt a restore, and AVOD brands get a free
 * account. Otherwise a new purchase starts, through Amazon or through the given subscription id;
 * if no case applies, nothing happens.
 */
package tv.vhx.ui.subscription

import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.inapp.PurchaseData
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.ui.subscription.utils.SubscriptionStepPaymentManager
import tv.vhx.util.Branded

internal class PurchaseListHandler(
    private val step: SubscriptionStep<*>,
    private val user: SubscriptionUser,
    private val stepView: AbstractStepView,
    private val subscriptionId: String?
) : (List<PurchaseData>?) -> Unit {
    override fun invoke(purchaseDataList: List<PurchaseData>?) {

        // A null list, which PurchasesAvailableHandler passes on failure, counts the same as an
        // empty one.
        val hasNonRestoredPurchase =
            (purchaseDataList != null && purchaseDataList.isNotEmpty())

        // Either a pending purchase saved in preferences or the sign-up-even-with-subscription
        // flag forces reuse of an existing purchase.
        val forcePurchaseSubscription =
            VHXApplication.preferences.pendingSubscriptionPurchaseData != null || VHXApplication.preferences.signUpEvenWithSubscription

        step.checkSubscriptionStatus(user.email) { subscriptionStatusResult ->
            when {
                // An active subscription wins over any local purchase, because this case is
                // checked first.
                subscriptionStatusResult == SubscriptionManager.SubscriptionStatusResult.ACTIVE -> {
                    step.goNext(SubscriptionStep.SignIn(step.subscriptionManager, step, true))
                    stepView.hideLoading()
                }

                hasNonRestoredPurchase && forcePurchaseSubscription -> {
                    val purchaseData =
                        if (purchaseDataList?.isNotEmpty() == true) {
                            // Prefers the purchase whose productId is subscriptionId, falling back
                            // to the first one. With purchases A and B and subscriptionId B, B is
                            // used; with subscriptionId C, A is used.
                            purchaseDataList.firstOrNull {
                                it.productId == subscriptionId
                            } ?: purchaseDataList.firstOrNull()
                        } else {
                            purchaseDataList?.firstOrNull()
                        }
                    purchaseData?.run {
                        step.goNext(
                            SubscriptionStep.FinishSubscription(
                                step.subscriptionManager,
                                step,
                                user,
                                purchaseData
                            )
                        )
                    }
                }

                hasNonRestoredPurchase -> {
                    step.promptRedirectToRestore()
                    stepView.hideLoading()
                }

                Branded.isAvod -> {
                    // No active subscription and no pending purchase: create a free account
                    step.subscriptionManager.createFreeAccount(user) {
                        step.onPurchaseFinished(it)
                    }
                }

                VHXApplication.wasInstalledFromAmazon -> {
                    // Without a configured Amazon parent id, this returns from the callback and
                    // starts no purchase.
                    val amazonParentSubscriptionId = Branded.amazonParentSubscriptionId ?: return@checkSubscriptionStatus
                    AnalyticsClient.sendEvent(PlatformEventType.PURCHASE_STARTED)
                    stepView.hideLoading()
                    stepView.hideActionButtons()
                    step.tvSubscriptionFragment?.hideActionsContainer()
                    SubscriptionStepPaymentManager(step).buy(amazonParentSubscriptionId) {
                        step.goNext(SubscriptionStep.FinishSubscription(step.subscriptionManager, step, user, it))
                    }
                }

                // Reached only when no earlier case matched. With a null subscriptionId, no branch
                // runs.
                subscriptionId != null -> {
                    AnalyticsClient.sendEvent(PlatformEventType.PURCHASE_STARTED)
                    SubscriptionStepPaymentManager(step).buy(subscriptionId) {
                        step.goNext(SubscriptionStep.FinishSubscription(step.subscriptionManager, step, user, it))
                    }
                }
            }
        }
    }
}
