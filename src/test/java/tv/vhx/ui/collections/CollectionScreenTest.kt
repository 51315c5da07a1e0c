package tv.vhx.ui.collections

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.branded.BrandedManager
import tv.vhx.branded.getBrandedProductApiClient
import tv.vhx.idleMainUntil
import tv.vhx.permission.PermissionManager
import tv.vhx.signIn
import tv.vhx.showList
import tv.vhx.startApiServer
import tv.vhx.themedActivity

/** Opening a collection: CollectionAdapter with its CollectionDetailView header, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class CollectionScreenTest {

    private val server = startApiServer()
    private val activity = themedActivity()
    private val actions = mutableListOf<CollectionActionType>()

    @After
    fun stop() = server.shutdown()

    private fun show(collectionId: Long, isCategory: Boolean, listHeight: Int = 2000): Pair<CollectionAdapter, RecyclerView> {
        val product = BrandedManager.getBrandedProduct()
        val collection = VimeoOTTApiClient.product(product).collection(collectionId).get().blockingGet()
        val adapter = CollectionAdapter(product, collection, isCategory, -1L)
        adapter.setOnCollectionActionListener { actions += it }
        return adapter to activity.showList(adapter, listHeight)
    }

    private fun names(adapter: CollectionAdapter) = adapter.items.map { it.name }

    private fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS)

    @Test
    fun itemsComePageByPageAndSortInEachOrder() {
        // "New Releases" holds all eight videos, newest first, five to a page.
        val (adapter, list) = show(14, isCategory = true, listHeight = 150)
        idleMainUntil { adapter.items.size == 5 && adapter.state != tv.vhx.util.adapters.pagination.PaginatedAdapter.State.Loading }
        list.scrollToPosition(4)
        idleMainUntil { adapter.items.size == 8 }
        val serverOrder = names(adapter)

        fun sortInDialog(order: Int) {
            adapter.showSortDialog(activity)
            val listView: ListView = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            listView.performItemClick(listView.adapter.getView(order, null, listView), order, order.toLong())
            idleFor(0)
        }
        sortInDialog(1)
        assertEquals(serverOrder.sortedBy { it!!.lowercase() }, names(adapter))
        sortInDialog(2)
        assertEquals(serverOrder.sortedByDescending { it!!.lowercase() }, names(adapter))
        sortInDialog(3)
        assertEquals(adapter.items.sortedBy { it.updatedAt }.map { it.name }, names(adapter))
        assertTrue(adapter.items.first().updatedAt <= adapter.items.last().updatedAt)
        sortInDialog(0)
        assertEquals(serverOrder, names(adapter))
    }

    @Test
    fun headerActionsAndOpeningItems() {
        // A signed-out visitor on "Harbour Tales": a series of two seasons with a trailer.
        val (adapter, list) = show(10, isCategory = false)
        idleMainUntil { adapter.items.size == 2 }
        assertEquals(listOf("Season 1", "Season 2"), names(adapter))
        val header = list.getChildAt(0) as CollectionDetailView
        val about = header.findViewById<TextView>(R.id.expandable_about)
        assertEquals(header.collection!!.description, about.text.toString())

        // Start watching plays the first season's first video.
        val watch = header.findViewById<TextView>(R.id.collection_info_watch_button)
        idleMainUntil { watch.visibility == View.VISIBLE }
        watch.performClick()
        val play = actions.removeAt(0) as CollectionActionType.SelectedItem
        assertEquals(101L to true, play.item.id to play.onFullscreen)

        // My List asks for the subscription gate first.
        header.findViewById<View>(R.id.collection_info_my_list).performClick()
        assertTrue(actions.removeAt(0) is CollectionActionType.PermissionRequired)

        // Share offers the collection's name and address.
        header.findViewById<View>(R.id.collection_info_share).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith("Harbour Tales\n") && text.endsWith("/collections/10"))

        // A season row opens the nested collection.
        list.getChildAt(1).performClick()
        val open = actions.removeAt(0) as CollectionActionType.SelectedItem
        assertTrue(open.item is Collection)
        assertEquals(11L to 10L, open.item.id to open.parentId)
    }

    @Test
    fun aSubscriberTogglesMyListFromTheHeader() {
        signIn("ada@example.com", "harbour1")
        var granted: Boolean? = null
        PermissionManager.updatePermissionStatus(VHXApplication.context) { granted = it }
        idleMainUntil { granted != null }
        val myList = VimeoOTTApiClient.getBrandedProductApiClient().myListManager
        myList.refreshMyList().blockingGet()

        val (adapter, list) = show(10, isCategory = false)
        idleMainUntil { adapter.items.size == 2 }
        val button = (list.getChildAt(0) as CollectionDetailView).findViewById<View>(R.id.collection_info_my_list)
        assertTrue(button.isSelected)
        button.performClick()
        idleMainUntil { !button.isSelected }
        assertEquals(VHXApplication.getString(R.string.general_my_list_removed_message_text), ShadowToast.getTextOfLatestToast())
        assertFalse(myList.refreshMyList().blockingGet().any { it.id == 10L })
        idleFor(1)
        button.performClick()
        idleMainUntil { button.isSelected }
        assertEquals(VHXApplication.getString(R.string.general_my_list_added_message_text), ShadowToast.getTextOfLatestToast())
        assertTrue(myList.refreshMyList().blockingGet().any { it.id == 10L })
    }

    @Test
    fun aLockedVideoShowsItsLockAndItsThumbnailAsksToPlay() {
        val (adapter, list) = show(11, isCategory = false)
        idleMainUntil { adapter.items.size == 2 && list.childCount == 3 }
        val row = list.getChildAt(1)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.item_lock).visibility)
        row.findViewById<View>(R.id.item_thumb).performClick()
        val play = actions.single() as CollectionActionType.SelectedItem
        assertEquals(101L, (play.item as Item).id)
        assertTrue(play.onFullscreen)
    }
}
