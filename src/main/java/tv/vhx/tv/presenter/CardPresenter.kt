/*
 * Builds focusable ImageCardViews sized from dimension resources and fills them from Video items.
 * Unbinding clears the badge and the image so a recycled card doesn't show the previous video's.
 */
package tv.vhx.tv.presenter

import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import tv.vhx.R
import tv.vhx.api.models.video.Video
import tv.vhx.permission.PermissionManager

/** A video's card: its thumbnail, title and length, with a lock when the user may not watch it. */
class CardPresenter : Presenter() {

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val card = ImageCardView(parent.context).apply {
            isFocusable = true
            isFocusableInTouchMode = true
            val res = parent.resources
            setMainImageDimensions(res.getDimensionPixelSize(R.dimen.tv_card_width), res.getDimensionPixelSize(R.dimen.tv_card_height))
        }
        return ViewHolder(card)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        // Items that aren't a Video leave the card as it was.
        val video = item as? Video ?: return
        val card = viewHolder.view as ImageCardView
        // A video without a title shows its name.
        card.titleText = video.title ?: video.name
        card.contentText = video.shortDescription
        // The lock badge shows only when PermissionManager denies the video, and is cleared
        // otherwise because the card may be recycled.
        card.badgeImage = if (PermissionManager.hasPermission(video)) null else ContextCompat.getDrawable(card.context, R.drawable.tv_card_lock)
        // Glide's request is tied to the card. The placeholder shows until the medium thumbnail
        // loads.
        Glide.with(card).load(video.thumbnail?.medium).placeholder(R.drawable.placeholder).into(card.mainImageView)
    }

    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        val card = viewHolder.view as ImageCardView
        card.badgeImage = null
        card.mainImage = null
    }
}
