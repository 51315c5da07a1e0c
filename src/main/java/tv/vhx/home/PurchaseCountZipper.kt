/*
 * Used as the zip function that pairs a purchase count with a purchase list, in the pair shape
 * that ShowLibraryBadgeAction accepts.
 */
package tv.vhx.home

import io.reactivex.functions.BiFunction
import tv.vhx.api.models.purchase.Purchase

class PurchaseCountZipper : BiFunction<Int, List<Purchase>, Pair<Int, List<Purchase>>> {

    override fun apply(purchaseCount: Int, purchases: List<Purchase>): Pair<Int, List<Purchase>> {
        return Pair(purchaseCount, purchases)
    }

}
