/*
 * Fills one browse cell, featured or ordinary, from an Item and decides which of its optional
 * views show. bind() sizes the cell, loads the right thumbnail and then hands off to
 * bindCollection or bindVideo; both call setupMyListButton, and videos with live info go through
 * setupLiveInfo. Every view lookup is nullable, so one holder class serves layouts that lack some
 * of these views. Each bind adds a my-list click subscription to the shared disposables, and
 * clear() disposes all of them and resets the cell.
 */
package tv.vhx.browse

import android.text.format.DateUtils
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding2.view.RxView
import com.valrebex.player.vhx.model.VHXVideoInfo
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.formattedCount
import tv.vhx.api.models.collection.thumbnailTypeOrDefault
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.descriptionPlainText
import tv.vhx.api.models.item.fullTakeoverThumbnail
import tv.vhx.api.models.item.isLocked
import tv.vhx.api.models.item.listThumbnailOrBlank
import tv.vhx.api.models.item.squareThumbnailOrBlank
import tv.vhx.api.models.item.verticalThumbnailOrBlank
import tv.vhx.api.models.live.LiveInfo
import tv.vhx.api.models.live.liveInfo
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.formattedDurationSuffixed
import tv.vhx.api.models.video.parentName
import tv.vhx.api.models.video.playstate.percentageViewed
import tv.vhx.branded.brandedProductApiClient
import tv.vhx.home.HomeActivity
import tv.vhx.permission.PermissionManager
import tv.vhx.ui.live.LiveBadgeView
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.imaging.loadImage
import tv.vhx.util.ui.AspectRatioImageView
import tv.vhx.util.ui.theme.ThemeManager
import tv.vhx.video.VideoDetailFragment

class BrowseItemHolder(
    itemView: View,
    private val isFeaturedCell: Boolean,
    var onActionListener: BrowseAdapter.OnActionListener? = null
) : RecyclerView.ViewHolder(itemView) {

    /**
     * Lookups that find nothing return null, and every later use goes through ?. so a layout can
     * leave any of these views out.
     */
    private val title: TextView? = itemView.findViewById(R.id.browse_cell_title)
    private val subtitle: TextView? = itemView.findViewById(R.id.browse_cell_subtitle)
    private val thumb: AspectRatioImageView? = itemView.findViewById(R.id.browse_cell_thumbnail)
    private val fullTakeover: ImageView? = itemView.findViewById(R.id.full_takeover)
    private val duration: TextView? = itemView.findViewById(R.id.browse_cell_duration)
    private val description: TextView? = itemView.findViewById(R.id.browse_cell_description)
    private val progressBar: ProgressBar? = itemView.findViewById(R.id.browse_cell_continue_progress)
    private val lock: View? = itemView.findViewById(R.id.lock_overlay)
    private val scheduleEventButton: View? = itemView.findViewById(R.id.schedule_event_button)
    private val watchNowButton: TextView? = itemView.findViewById(R.id.watch_now_button)
    private val trailerButton: View? = itemView.findViewById(R.id.watch_trailer_button)
    private val addToMyList: TextView? = itemView.findViewById(R.id.my_list_button)
    private val liveBadgeView: LiveBadgeView? = itemView.findViewById(R.id.live_badge_view)

    /**
     * Stays at -1 until bind() stores the row index; the click listeners and the thumbnail's
     * transition name read it.
     */
    var rowPosition: Int = -1
    val disposables = CompositeDisposable()

    companion object {
        // bind() gives a transition name only to thumbnails in rows after this index, so row 0
        // gets none.
        const val FEATURED_ROW_INDEX = 0
    }

    /**
     * Featured cells fit the thumbnail's aspect ratio to the height on tablets and to the width
     * elsewhere. Ordinary cells keep their ratio-based sizing and shrink the live badge label to
     * 12sp.
     */
    init {
        if (isFeaturedCell) {
            if (Device.type == Device.Type.TABLET) {
                thumb?.setAspectRatioConstraintBase(AspectRatioImageView.AspectRatioConstraintBase.HEIGHT)
            } else {
                thumb?.setAspectRatioConstraintBase(AspectRatioImageView.AspectRatioConstraintBase.WIDTH)
            }
        } else {
            liveBadgeView?.labelTextView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        }

        // 1000 ms, the time the tapped view stays disabled.
        val debounceTime = TimeUnit.SECONDS.toMillis(1)
        itemView.setOnClickListener {
            // ignore button press for one second
            it.isEnabled = false
            it.postDelayed({ it.isEnabled = true }, debounceTime)
            // Passes both the row and the position within the row, so the listener can find the
            // item.
            onActionListener?.onItemClick(itemView, rowPosition, adapterPosition)
        }

        // Looks up the same view as watchNowButton and reports the tap with an extra true
        // argument, so the listener can tell it apart from a tap on the whole cell.
        itemView.findViewById<View>(R.id.watch_now_button)?.apply {
            val debounceTime = TimeUnit.SECONDS.toMillis(1)
            setOnClickListener {
                // ignore button press for one second
                it.isEnabled = false
                it.postDelayed({ it.isEnabled = true }, debounceTime)
                onActionListener?.onItemClick(itemView, rowPosition, adapterPosition, true)
            }
        }
    }

    private fun bindCollection(item: Collection) {
        // INVISIBLE rather than GONE, so the duration slot keeps its space in the layout.
        duration?.visibility = View.INVISIBLE
        val formattedCount = item.formattedCount
        subtitle?.text = formattedCount
        // Only tablets hide a blank count, so on phones an empty subtitle still takes up its line.
        subtitle?.visibility = if (formattedCount.isBlank() && Device.type == Device.Type.TABLET) {
            View.GONE
        } else {
            View.VISIBLE
        }

        description?.apply {
            text = item.descriptionPlainText
            visibility = if (text.isNullOrBlank()) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }

        trailerButton?.let {
            // A missing trailer becomes 0, which fails the > 0 test and hides the button.
            val trailerId = item.embedded?.trailer?.id ?: 0L
            if (trailerId > 0) {
                it.visibility = View.VISIBLE
                val debounceTime = TimeUnit.SECONDS.toMillis(1)
                it.setOnClickListener {
                    // ignore button press for one second
                    it.isEnabled = false
                    // Navigation happens only when the cell sits inside a HomeActivity; otherwise
                    // the safe cast gives null and the tap does nothing.
                    it.postDelayed({ it.isEnabled = true }, debounceTime)
                    (itemView.context as? HomeActivity)?.navigateToFragment(
                        VideoDetailFragment.newInstanceForTrailer(trailerId),
                        trailerId.toString()
                    )
                }
            } else {
                it.visibility = View.GONE
            }
        }
        watchNowButton?.apply {
            visibility = View.VISIBLE
            setText(R.string.browse_featured_watch_now_button)
        }
        // Collections pass no parent collection id to the my-list requests.
        setupMyListButton(item, null)
        liveBadgeView?.visibility = View.GONE // Video specific
        scheduleEventButton?.visibility = View.GONE // Video specific
    }

    private fun bindVideo(item: Video, parentCollectionId: Long?, isContinueWatching: Boolean) {
        subtitle?.apply {
            // The first matching case wins. For example, a featured video on a phone with a short
            // description shows that description. On a tablet, a featured video that is not live
            // shows its suffixed duration, and one whose live event has ended shows the live
            // description. A live video in any other state gets null, so the featured subtitle is
            // hidden.
            text = when {
                isContinueWatching -> item.parentName
                !isFeaturedCell -> item.description
                Device.type == Device.Type.PHONE && !item.shortDescription.isNullOrBlank() -> item.shortDescription
                !item.isLiveStream -> item.formattedDurationSuffixed
                item.liveInfo?.status == VHXVideoInfo.LiveStatus.ENDED -> item.liveInfo?.description
                else -> null
            }

            // Ordinary cells always show the subtitle, even when it is empty.
            if (isFeaturedCell) {
                visibility = if (text.isNullOrBlank()) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            } else {
                visibility = View.VISIBLE
            }
        }

        description?.apply {
            text = item.shortDescription
            visibility = if (text.isNullOrBlank()) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }

        trailerButton?.visibility = View.GONE// Collection specific

        setupMyListButton(item, parentCollectionId)

        // Videos with live info give the duration, progress, badge and buttons over to
        // setupLiveInfo. Otherwise the cell is reset to the on-demand look, because a recycled
        // holder may still show live state.
        item.liveInfo?.let {
            setupLiveInfo(item, it)
        } ?: run {
            scheduleEventButton?.visibility = View.GONE
            liveBadgeView?.visibility = View.GONE
            watchNowButton?.apply {
                visibility = View.VISIBLE
                setText(R.string.browse_featured_watch_now_button)
            }
            // formatElapsedTime prints M:SS or H:MM:SS from seconds, so 3725 seconds shows as
            // "1:02:05".
            duration?.text = DateUtils.formatElapsedTime(item.duration.seconds)
            duration?.visibility = View.VISIBLE
            // Progress is set even when the bar stays hidden; only continue-watching rows make it
            // visible.
            progressBar?.progress = item.playState.percentageViewed
            progressBar?.visibility = if (isContinueWatching) View.VISIBLE else View.INVISIBLE
        }
    }

    private fun setupMyListButton(item: Item, parentCollectionId: Long?) {
        // Every tap re-checks membership through this manager instead of trusting the button's
        // selected state.
        val myListManager = VimeoOTTApiClient.brandedProductApiClient.myListManager
        addToMyList?.let { myListButton ->

            myListButton.visibility = if (VHXApplication.preferences.isLoggedIn) {
                View.VISIBLE
            } else {
                View.GONE
            }

            myListButton.isSelected = myListManager.isOnMyList(item)
            // The subscription lives in disposables until clear() runs. Rebinding without clear()
            // leaves earlier subscriptions on the same button.
            disposables += RxView.clicks(myListButton)
                .debounce(500, TimeUnit.MILLISECONDS)
                .filter {
                    // Taps without permission stop here and are reported through
                    // onForbiddenAction, so they never reach a request.
                    PermissionManager.hasPermission().also {
                        if (!it) {
                            onActionListener?.onForbiddenAction()
                        }
                    }
                }
                .flatMapSingle {
                    // Membership is read when the tap arrives. An item already on the list is
                    // removed and any other item is added, and the request's completion is turned
                    // into the new state, !isOnMyList.
                    val isOnMyList = myListManager.isOnMyList(item)
                    val myListRequest = if (isOnMyList) {
                        myListManager.removeFromWatchlist(item, parentCollectionId, Screen.BROWSE)
                    } else {
                        myListManager.addToWatchlist(item, parentCollectionId, Screen.BROWSE)
                    }
                    myListRequest.toSingle { !isOnMyList }
                }
                .observeOn(AndroidSchedulers.mainThread())
                // A failed request is shown, the button keeps the item's membership, and the taps
                // are followed again.
                .doOnError {
                    when {
                        // The button is still in its old state here, so selected means the
                        // failed request was a remove and unselected means it was an add.
                        myListButton.isSelected -> VHXApplication.showToast(R.string.general_actions_my_list_remove_error)
                        !myListButton.isSelected -> VHXApplication.showToast(R.string.general_actions_my_list_add_error)
                    }
                    // After the toast, the selected state is resynced with the manager, since the
                    // failed request changed nothing.
                    myListButton.isSelected = myListManager.isOnMyList(item)
                }
                .retry()
                .subscribeBy(
                    onNext = {
                        myListButton.isSelected = it
                        when (it) {
                            // onNext carries the state produced in flatMapSingle, so true follows
                            // an add and false a remove.
                            true -> VHXApplication.showToast(R.string.general_my_list_added_message_text)
                            false -> VHXApplication.showToast(R.string.general_my_list_removed_message_text)
                        }
                    }
                )
        }
    }

    private fun setupLiveInfo(item: Video, liveInfo: LiveInfo) {
        // Live videos never show the duration or the viewing progress.
        duration?.visibility = View.INVISIBLE
        progressBar?.visibility = View.INVISIBLE
        liveBadgeView?.apply {
            // Clears any label left over from an earlier bind before the cases below set a new
            // one.
            setLabel(null)
            visibility = View.VISIBLE
            // The badge shows as live for STARTED and DISCONNECTED alike, so a dropped stream
            // still counts as live.
            setLive(
                liveInfo.status in setOf(
                    VHXVideoInfo.LiveStatus.STARTED,
                    VHXVideoInfo.LiveStatus.DISCONNECTED
                )
            )
        }
        // Ordinary cells stop after the badge. Only featured cells change the watch and schedule
        // buttons.
        if (isFeaturedCell) {
            when (liveInfo.status) {
                VHXVideoInfo.LiveStatus.STARTED,
                VHXVideoInfo.LiveStatus.DISCONNECTED -> {
                    watchNowButton?.apply {
                        visibility = View.VISIBLE
                        setText(R.string.browse_featured_watch_live_button)
                    }
                    scheduleEventButton?.visibility = View.GONE
                }
                VHXVideoInfo.LiveStatus.ENDED -> {
                    liveBadgeView?.setLabel(liveBadgeView?.context?.getString(R.string.video_player_live_event_ended_text))
                    scheduleEventButton?.visibility = View.GONE
                    watchNowButton?.apply {
                        visibility = View.VISIBLE
                        setText(R.string.browse_featured_watch_now_button)
                    }
                }
                else -> {
                    liveBadgeView?.setLabel(liveInfo.description)
                    watchNowButton?.visibility = View.GONE
                    scheduleEventButton?.apply {
                        visibility = View.VISIBLE
                        val debounceTime = TimeUnit.SECONDS.toMillis(1)
                        setOnClickListener {
                            // ignore button press for one second
                            it.isEnabled = false
                            it.postDelayed({ it.isEnabled = true }, debounceTime)
                            // The calendar entry's description is built from the brand name and
                            // the video page link. The intent comes from liveInfo and is started
                            // from the button's context.
                            val description = it.context.getString(
                                R.string.general_live_calendar_event_description_text,
                                Branded.name, item.links?.videoPage?.href ?: ""
                            )
                            val eventDetails = liveInfo.createCalendarIntent(
                                item.name ?: "",
                                description
                            )
                            it.context.startActivity(eventDetails)
                        }
                    }
                }
            }
        }
    }

    /**
     * Binds one item into the cell. A null item shows only a placeholder thumbnail.
     */
    fun bind(
        item: Item?,
        rowIndex: Int,
        parentCollection: Collection?,
        browseItemWidth: Int,
        isContinueWatching: Boolean
    ) {
        rowPosition = rowIndex
        val thumbnailType = parentCollection.thumbnailTypeOrDefault
        val placeholderDrawableId = R.drawable.black_placeholder

        if (!isFeaturedCell) {
            // Ordinary cells scale the given width by the thumbnail type's modifier. For example,
            // a width of 300 with a modifier of 1.5 gives a cell 450 pixels wide. Featured cells
            // keep their layout width.
            itemView.layoutParams.width =
                (browseItemWidth * thumbnailType.cellWidthModifier).roundToInt()
            thumb?.setAspectRatio(thumbnailType.aspectRatio)
        }

        if (item != null) {
            title?.text = item.name
            lock?.visibility = if (item.isLocked) View.VISIBLE else View.GONE
            if (rowIndex > FEATURED_ROW_INDEX) {
                thumb?.let { ViewCompat.setTransitionName(it, "${item.id}_row_$rowPosition") }
            }

            // Only featured cells look for a full-takeover image.
            val fullTakeOverImage = if (isFeaturedCell) {
                item.fullTakeoverThumbnail
            } else {
                null
            }

            // When the takeover image and its view both exist, only the takeover is loaded and the
            // thumbnail is left as it was. Featured cells without a takeover image load the medium
            // thumbnail and hide the takeover view.
            if (fullTakeOverImage != null && fullTakeover != null) {
                fullTakeover.loadImage(fullTakeOverImage, placeholderDrawableId)
                fullTakeover.isVisible = true
            } else if (isFeaturedCell) {
                thumb?.loadImage(item.thumbnail?.medium, placeholderDrawableId)
                fullTakeover?.isVisible = false
            } else {
                // Ordinary cells pick the thumbnail variant that matches the parent collection's
                // type; any other type uses the list thumbnail.
                when (thumbnailType) {
                    ThumbnailType.SQUARE -> thumb?.loadImage(item.squareThumbnailOrBlank)
                    ThumbnailType.VERTICAL -> thumb?.loadImage(item.verticalThumbnailOrBlank)
                    else -> thumb?.loadImage(item.listThumbnailOrBlank)
                }
            }

            // Item types other than Collection and Video get only the title, lock and thumbnail
            // set above.
            when (item) {
                is Collection -> bindCollection(item)
                is Video -> bindVideo(item, parentCollection?.id, isContinueWatching)
            }
        } else {
            // Featured cells use the black placeholder and ordinary cells use the theme's
            // placeholder.
            thumb?.setImageResource(
                if (isFeaturedCell) {
                    placeholderDrawableId
                } else {
                    ThemeManager.getPlaceholderDrawable(thumb.context)
                }
            )
        }
    }

    /**
     * Resets the shared views and disposes every my-list subscription made by earlier binds.
     */
    fun clear() {
        thumb?.setImageDrawable(null)
        title?.text = ""
        lock?.visibility = View.GONE
        // INVISIBLE keeps these views' space in the layout, so the cell's size stays the same
        // while it is empty.
        subtitle?.visibility = View.INVISIBLE
        liveBadgeView?.visibility = View.INVISIBLE
        duration?.visibility = View.INVISIBLE
        progressBar?.visibility = View.INVISIBLE
        disposables.clear()
    }
}
