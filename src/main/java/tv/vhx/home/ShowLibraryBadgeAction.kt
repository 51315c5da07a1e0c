package tv.vhx.home

import kotlin.Pair
import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda
import tv.vhx.api.models.purchase.Purchase

object ShowLibraryBadgeAction : Lambda<Unit>(1), Function1<Pair<Int, List<Purchase>>?, Unit> {

    /**
     * A null pair counts as zero on both sides; for example count 3 with 5 purchases shows the
     * badge, while 5 with 5 does not.
     */
    override fun invoke(countPurchasePair: Pair<Int, List<Purchase>>?) {
        val count = countPurchasePair?.first ?: 0
        val purchases = countPurchasePair?.second?.size ?: 0
        if (purchases > count) {
            // The badge is only switched on here, never cleared.
            NotificationBadgeManager.updateShowBadgeForLibrary(true)
        }
    }

}
