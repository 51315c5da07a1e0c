package tv.vhx.tv.player

import androidx.leanback.widget.DiffCallback
import tv.vhx.api.models.video.Video

/** Up-next videos are the same item when their ids are; their card changes with title or thumbnail. */
class UpNextDiffCallback : DiffCallback<Video>() {

    /**
     * The same id keeps the same card, moved rather than replaced.
     */
    override fun areItemsTheSame(oldItem: Video, newItem: Video) = oldItem.id == newItem.id

    override fun areContentsTheSame(oldItem: Video, newItem: Video) =
        oldItem.title == newItem.title && oldItem.thumbnail == newItem.thumbnail
}
