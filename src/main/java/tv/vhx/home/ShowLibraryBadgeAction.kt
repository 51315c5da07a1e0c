/*
 * Turns the library badge on when the purchase list has more entries than the count it is paired
 * with.
 */
package tv.vhx.home

import tv.vhx.api.models.purchase.Purchase

object ShowLibraryBadgeAction : (Pair<Int, List<Purchase>>?) -> Unit {

    override fun invoke(countPurchasePair: Pair<Int, List<Purchase>>?) {
        val count = countPurchasePair?.first ?: 0
        val purchases = countPurchasePair?.second?.size ?: 0
        // For example, a count of 3 with 5 purchases shows the badge. A null pair gives 0 and 0,
        // so nothing happens. This code never turns the badge off.
        if (purchases > count) {
            NotificationBadgeManager.updateShowBadgeForLibrary(true)
        }
    }

}
