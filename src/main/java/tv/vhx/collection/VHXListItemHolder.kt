package tv.vhx.collection

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import tv.vhx.BaseHolder
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.formattedCount
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.isLocked
import tv.vhx.api.models.item.listThumbnailOrBlank
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.purchase.formattedVideosText
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.formattedDuration
import tv.vhx.util.imaging.loadImage

/**
 * A row of a collection or package list: thumbnail (with a lock on videos the user can't watch),
 * name and a line about the item. A tap on the row selects the item; a tap on a video's thumbnail
 * selects it to play.
 */
class VHXListItemHolder(view: View, val parentId: Long, val screen: Screen) : BaseHolder(view) {

    /**
     * onFullscreen is true only for a tap on a video's thumbnail.
     */
    sealed class ItemAction {
        class Selected(val item: Item, val parentId: Long, val onFullscreen: Boolean) : ItemAction()
    }

    private val thumbnail: ImageView? = view.findViewById(R.id.item_thumb)
    private val lock: View? = view.findViewById(R.id.item_lock)
    private val title: TextView? = view.findViewById(R.id.item_title)
    private val subtitle: TextView? = view.findViewById(R.id.item_subtitle)
    /**
     * Null until set. Taps before that do nothing.
     */
    private var onItemActionCallback: ((ItemAction) -> Unit)? = null

    fun setOnItemActionCallback(callback: (ItemAction) -> Unit) {
        onItemActionCallback = callback
    }

    fun bind(item: Item, isLast: Boolean) {
        title?.text = item.name
        // A purchase line reads like "3 videos" followed by its expiry, as appendExpirationDateTo
        // adds it.
        subtitle?.text = when (item) {
            is Video -> item.formattedDuration
            is Collection -> item.formattedCount
            is Purchase -> item.appendExpirationDateTo("${item.videosCount} ${item.formattedVideosText}")
            else -> null
        }
        // Set on every bind, so a recycled row never keeps the lock of its previous item.
        lock?.visibility = if (item.isLocked) View.VISIBLE else View.GONE
        // Gets a blank URL when there is no thumbnail.
        thumbnail?.loadImage(item.listThumbnailOrBlank)
        // The last row keeps room below it so the list's end doesn't sit on the screen's edge.
        itemView.setPadding(itemView.paddingLeft, itemView.paddingTop, itemView.paddingRight,
            if (isLast) itemView.paddingTop * 4 else itemView.paddingTop)

        // Listeners are set on every bind, so a recycled row reports its current item.
        itemView.setOnClickListener { onItemActionCallback?.invoke(ItemAction.Selected(item, parentId, false)) }
        // For an item that is not a video, a thumbnail tap is the same as a row tap.
        thumbnail?.setOnClickListener { onItemActionCallback?.invoke(ItemAction.Selected(item, parentId, item is Video)) }
    }
}
