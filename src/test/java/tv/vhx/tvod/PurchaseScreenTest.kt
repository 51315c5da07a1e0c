package tv.vhx.tvod

import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.R
import tv.vhx.api.client.VimeoOTTApiClient.PurchaseApiClient
import tv.vhx.idleMainUntil
import tv.vhx.signIn
import tv.vhx.showList
import tv.vhx.startApiServer
import tv.vhx.themedActivity

/** A purchased package's list (PurchaseAdapter) against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class PurchaseScreenTest {

    private val server = startApiServer()
    private val activity = themedActivity()
    private val actions = mutableListOf<PurchaseActionType>()

    @After
    fun stop() = server.shutdown()

    private fun show(purchaseId: Long): Pair<PurchaseAdapter, RecyclerView> {
        val adapter = PurchaseAdapter(PurchaseApiClient.getPurchase(purchaseId).blockingGet())
        adapter.onPurchaseActionListener = { actions += it }
        return adapter to activity.showList(adapter)
    }

    @Test
    fun itemsUnderTheHeaderAndStartWatching() {
        signIn("ada@example.com", "harbour1")
        val (adapter, list) = show(30)
        idleMainUntil { adapter.items.size == 2 && list.childCount == 3 }
        assertEquals(listOf(108L, 105L), adapter.items.map { it.id })

        list.getChildAt(0).findViewById<android.view.View>(R.id.startWatchingButton).performClick()
        assertEquals(108L, (actions.removeAt(0) as PurchaseActionType.SelectedItem).getItem()!!.id)
        list.getChildAt(2).performClick()
        assertEquals(105L, (actions.removeAt(0) as PurchaseActionType.SelectedItem).getItem()!!.id)
    }
}
