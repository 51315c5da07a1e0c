/*
 * A toolbar over the video player, built from a menu: minimize is the navigation icon, and there
 * are share, sync and My List items. My List's action provider handles its own taps. Each setter
 * changes a flag, and updateItems works out every item's visibility from those flags. The title is
 * stored, and it shows only while title visibility is on.
 */
package tv.vhx.video

import android.content.Context
import android.util.AttributeSet
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat
import tv.vhx.R
import tv.vhx.api.models.video.Video

/**
 * The detail screen's top bar over the player: minimize, the title (in fullscreen live), and the
 * sync, share and My List ([WatchListActionProvider]) buttons. Taps go to [onActionListener].
 */
class VHXVideoActionBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Toolbar(context, attrs) {

    /**
     * This bar itself sends Minimize, Share and Sync. The same listener is also handed to the
     * watch list provider.
     */
    sealed class Action {
        object Minimize : Action()
        object Share : Action()
        object Sync : Action()
        class Forbidden(val target: Target) : Action() {
            enum class Target { WATCH_LIST }
        }
    }

    var onActionListener: ((Action) -> Unit)? = null
        set(value) {
            field = value
            watchListActionProvider.onActionListener = value
        }

    var video: Video? = null
        private set
    /**
     * The last title given, kept so that turning title visibility on can show it again.
     */
    private var videoTitle: CharSequence? = null
    private var titleVisible = false
    private var actionButtonsVisible = false
    private var watchlistVisible = true
    private var shareEnabled = true
    private var syncEnabled = true
    private var syncVisible = true

    private val syncItem: MenuItem
    private val shareItem: MenuItem
    private val watchlistItem: MenuItem
    val watchListActionProvider: WatchListActionProvider

    /**
     * The item fields come from the inflated menu. updateItems runs last; because
     * actionButtonsVisible starts false, all three items start hidden.
     */
    init {
        inflateMenu(R.menu.video_action_bar)
        syncItem = menu.findItem(R.id.video_action_sync)
        shareItem = menu.findItem(R.id.video_action_share)
        watchlistItem = menu.findItem(R.id.video_action_watchlist)
        watchListActionProvider = MenuItemCompat.getActionProvider(watchlistItem) as WatchListActionProvider
        // The provider's view is made now, so that its selection can be set before it is shown.
        watchlistItem.actionView
        setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.video_action_share -> onActionListener?.invoke(Action.Share)
                R.id.video_action_sync -> onActionListener?.invoke(Action.Sync)
            }
            // Every item click counts as handled, even for ids that neither branch matches.
            true
        }
        setNavigationOnClickListener { onActionListener?.invoke(Action.Minimize) }
        setMinimizeButtonVisible(true)
        updateItems()
    }

    override fun setTitle(title: CharSequence?) {
        videoTitle = title
        super.setTitle(if (titleVisible) title else null)
    }

    fun setTitleVisible(visible: Boolean) {
        titleVisible = visible
        // Assigning the title goes through the override above, which applies the new flag.
        title = videoTitle
    }

    fun setMinimizeButtonVisible(visible: Boolean) {
        navigationIcon = if (visible) context.getDrawable(android.R.drawable.arrow_down_float) else null
    }

    fun setVideo(video: Video, parentCollectionId: Long?) {
        this.video = video
        watchListActionProvider.video = video
        watchListActionProvider.parentCollectionId = parentCollectionId
    }

    fun setWatchlistButtonEnabled(enabled: Boolean) {
        watchlistItem.isEnabled = enabled
        // The item's action view is enabled along with the item itself.
        watchlistItem.actionView?.isEnabled = enabled
    }

    fun setWatchlistButtonVisible(visible: Boolean) = update { watchlistVisible = visible }

    fun setWatchlistButtonSelected(selected: Boolean) {
        watchListActionProvider.selected = selected
    }

    fun setShareButtonEnabled(enabled: Boolean) = update { shareEnabled = enabled }

    fun setSyncButtonEnabled(enabled: Boolean) = update { syncEnabled = enabled }

    fun setSyncButtonVisible(visible: Boolean) = update { syncVisible = visible }

    fun setActionButtonsVisible(visible: Boolean) = update { actionButtonsVisible = visible }

    /**
     * Every flag setter goes through here, so the items' visibility is worked out again right
     * after each change.
     */
    private fun update(change: () -> Unit) {
        change()
        updateItems()
    }

    private fun updateItems() {
        watchlistItem.isVisible = actionButtonsVisible && watchlistVisible
        shareItem.isVisible = actionButtonsVisible && shareEnabled
        // Sync needs both of its flags. For example, enabled but not visible stays hidden.
        syncItem.isVisible = actionButtonsVisible && syncVisible && syncEnabled
    }
}
