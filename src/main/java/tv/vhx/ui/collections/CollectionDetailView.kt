/*
 * Shows a collection's detail block: an expandable description, a watch/resume button with its
 * progress bar, and trailer, My List and share buttons. Assigning a non-null collection builds an
 * API client for it, wires the buttons and calls refresh. For a logged-in user, refresh first asks
 * for resume items; otherwise, or when that fails or returns none, it loads the collection's first
 * videos as the playlist. Clicks reach the host as ActionType values through onActionListener, and
 * the watch button hands over whichever playlist was stored last. Every subscription goes into one
 * CompositeDisposable, which the host empties through dispose.
 */
package tv.vhx.ui.collections

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.VisibleForTesting
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ExtraFile
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.descriptionHtml
import tv.vhx.api.models.item.descriptionPlainText
import tv.vhx.api.models.video.Video
import tv.vhx.branded.BrandedManager
import tv.vhx.branded.brandedProductApiClient
import tv.vhx.extension.debugLog
import tv.vhx.extension.getAsActivity
import tv.vhx.extension.lazyBind
import tv.vhx.lists.mylist.MyListManager
import tv.vhx.permission.PermissionManager
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ToastHelper
import tv.vhx.util.download.enforceProgressIsVisible
import tv.vhx.util.share.ShareIntentBuilder
import tv.vhx.util.ui.ExpandableTextView
import tv.vhx.util.ui.theme.ThemeManager

/**
 * The layout is inflated in init, so the lazily bound views below can resolve after construction;
 * every binding is used through a safe call.
 */
class CollectionDetailView @JvmOverloads constructor(context: Context,
                                                     attrs: AttributeSet? = null,
                                                     defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * Events sent to onActionListener: StartWatching carries the stored playlist, WatchTrailer
     * comes from the trailer button, and PermissionRequired comes from a My List tap made without
     * permission.
     */
    sealed class ActionType {
        class StartWatching(val watchList: List<Item>) : ActionType()
        object WatchTrailer: ActionType()
        object PermissionRequired : ActionType()
    }

    private val aboutTextView by lazyBind<ExpandableTextView>(R.id.expandable_about)
    private val showLessText by lazyBind<TextView>(R.id.view_less_textview)
    private val watchButton by lazyBind<TextView>(R.id.collection_info_watch_button)
    private val progressBar by lazyBind<ProgressBar>(R.id.collection_info_watch_button_progress)

    private val trailerButton by lazyBind<TextView>(R.id.collection_info_trailer)
    private val myListButton by lazyBind<TextView>(R.id.collection_info_my_list)
    private val shareButton by lazyBind<TextView>(R.id.collection_info_share)

    /**
     * Holds the resume, items and My List subscriptions; clear() disposes them but still accepts
     * new ones, so the view can load again after dispose().
     */
    private val compositeDisposable = CompositeDisposable()
    /**
     * When this is null, trailer, watch and unpermitted My List clicks send nothing, though the
     * button is still disabled for a second.
     */
    var onActionListener: ((ActionType) -> Unit)? = null

    /**
     * Setting a non-null collection rebuilds the API client and all views and forgets the previous
     * collection's playlist; setting null keeps the previous client and views.
     */
    var collection: Collection? = null
        set(value) {
            // The field is stored before the views are set up, so the layout listener in
            // onConfigurationChanged reads the new collection.
            field = value
            value?.let {
                // This reset is needed because setupForStartWatching does nothing while the flag
                // is true, so a previous collection's resume state would block the new
                // collection's playlist.
                hasContinueWatching = false
                watchPlaylist = null
                collectionApiClient = VimeoOTTApiClient.product(BrandedManager.brandedProduct).collection(value)
                setupViews(value)
            }
        }

    /**
     * Stays null until the first non-null collection is set; calling refresh before then makes
     * both loads do nothing.
     */
    private var collectionApiClient: VimeoOTTApiClient.CollectionApiClient? = null

    /**
     * Set once resume items arrive, so setupForStartWatching cannot replace the resume playlist.
     */
    private var hasContinueWatching: Boolean = false

    /**
     * This is the list sent on a watch click; while it is null, the click sends no event.
     */
    private var watchPlaylist: List<Video>? = null

    private val myListManager: MyListManager = VimeoOTTApiClient.brandedProductApiClient.myListManager

    /**
     * Inflation must come first so that the lazy bindings used on the next lines find their views.
     */
    init {
        View.inflate(context, R.layout.collection_detail_view, this)
        watchButton?.setTextColor(ThemeManager.getTextColor(Branded.iasButtonColor))
        progressBar?.enforceProgressIsVisible(Branded.iasButtonColor)
        shareButton?.isVisible = Branded.enableAnalyticsTools
    }

    /**
     * The logged-in path falls back to setupForStartWatching by itself when the resume call errors
     * or comes back empty.
     */
    fun refresh() {
        if (VHXApplication.preferences.isLoggedIn) {
            refreshCollectionInfoResumeLayout()
        } else {
            setupForStartWatching()
        }
    }

    fun dispose() {
        compositeDisposable.clear()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // A change in orientation can affect how the description is laid out,
        // so set it up again at the end of the layout pass
        addOnLayoutChangeListener(object : OnLayoutChangeListener {
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int,
                                        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // The listener stays registered until a layout pass moves the right edge; it then
                // lays out the description once and removes itself.
                if (right != oldRight) {
                    collection?.let { setupDescription(it) }
                    v.removeOnLayoutChangeListener(this)
                }
            }
        })
    }

    private fun setupViews(collection: Collection) {
        showLessText?.setOnClickListener {
            aboutTextView?.resetDescriptionView()
        }

        trailerButton?.apply {
            // Shown only on tablets with a trailerId above zero; for example, a trailerId of 0
            // hides it on every device.
            isVisible = Device.type == Device.Type.TABLET && collection.trailerId > 0
            // Each click disables the button and re-enables it one second later through
            // postDelayed, so taps within that second are ignored; the other buttons do the same.
            val delay = TimeUnit.SECONDS.toMillis(1)
            setOnClickListener {
                isEnabled = false
                postDelayed({ isEnabled = true }, delay)
                onActionListener?.invoke(ActionType.WatchTrailer)
            }
        }

        myListButton?.apply {
            // Reflects membership when the view is set up; toggleWatchlist updates it after a
            // successful change.
            isSelected = myListManager.isOnMyList(collection)

            val delay = TimeUnit.SECONDS.toMillis(1)
            setOnClickListener {
                isEnabled = false
                postDelayed({ isEnabled = true }, delay)
                // Permission is checked at click time, not at setup.
                if (PermissionManager.hasPermission()) {
                    toggleWatchlist(collection)
                } else {
                    onActionListener?.invoke(ActionType.PermissionRequired)
                }
            }
        }

        shareButton?.apply {
            val delay = TimeUnit.SECONDS.toMillis(1)
            setOnClickListener {
                isEnabled = false
                postDelayed({ isEnabled = true }, delay)
                // Sharing happens only when the context resolves to an activity.
                getAsActivity(context)?.let { activity ->
                    ShareIntentBuilder().buildForCollection(activity, collection).show()
                }
            }
        }

        // On phones, every other action button is aligned to the baseline of the visible button
        // whose text is longest, hidden buttons included.
        if (Device.type == Device.Type.PHONE) {
            val buttons = listOfNotNull(trailerButton, myListButton, shareButton)
            val views = buttons.filter { it.isVisible }
            // The choice is by character count, with ties going to the earlier button in list
            // order. For example, if My List's text has 7 characters and Share's has 5 while the
            // trailer is hidden, both other buttons align to My List.
            val tallestButton = views.maxByOrNull { it.text.length }
            tallestButton?.let {
                buttons.filter { it != tallestButton }.forEach {
                        val layoutParams = it.layoutParams as? ConstraintLayout.LayoutParams
                        layoutParams?.apply {
                            baselineToBaseline = tallestButton.id
                        }
                    }
            }
        }

        setupDescription(collection)

        watchButton?.apply {
            val delay = TimeUnit.SECONDS.toMillis(1)
            setOnClickListener {
                isEnabled = false
                postDelayed({ isEnabled = true }, delay)
                onClickedWatchButton()
            }
        }
        // Called last, so the buttons already have listeners when the load results make the watch
        // button visible.
        refresh()
    }

    private fun refreshCollectionInfoResumeLayout() {
        // Items are sorted by descending playState timestamp, so the most recently played item
        // leads the playlist.
        collectionApiClient?.resume()
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.map { page -> page.items.sortedByDescending { it.playState.timestamp } }
            ?.subscribeBy(
                onError = {
                    it.printStackTrace()
                    setupForStartWatching()
                },
                onSuccess = {
                    val firstVideo = it.firstOrNull()
                    if (firstVideo != null) {
                        // The whole sorted list becomes the playlist, not only the first video.
                        watchPlaylist = it
                        hasContinueWatching = true
                        watchButton?.setText(R.string.general_actions_resume_button)
                        watchButton?.visibility = View.VISIBLE
                        // INVISIBLE rather than GONE keeps the progress bar's space in the layout.
                        progressBar?.visibility = View.INVISIBLE
                    } else {
                        // hasContinueWatching is still false here, so the start-watching load
                        // proceeds.
                        setupForStartWatching()
                    }
                }
            )?.addTo(compositeDisposable)
    }

    /**
     * Fades the container to alpha 0 over 300 ms and then removes it from the layout with GONE.
     */
    private fun hideStartWatchingOption() {
        val container = findViewById<View>(R.id.collection_watching_container)
        container?.let {
            container.animate().alpha(0F).setDuration(300)
                .withEndAction {
                    container.visibility = View.GONE
                }.start()
        }
    }

    private fun setupForStartWatching() {
        // Skipped once a resume playlist exists, so it cannot be overwritten.
        if (!hasContinueWatching) {
            collectionApiClient?.let { client ->
                client.items()
                    .map { itemsPage -> itemsPage.items.filter { it !is ExtraFile } }
                    .filter { it.isNotEmpty() }
                    .distinct()
                    .flatMap {
                        // Only the first non-extra-file entry is inspected. If it is a nested
                        // Collection, that collection's items are fetched and used instead; for
                        // example, a series whose first entry is a season plays that season's
                        // items.
                        val item = it.first() as? Collection
                        if (item != null) {
                            client.productApiClient.collection(item)
                                .items().map { it.items }
                                .filter { it.isNotEmpty() }
                                .distinct()
                        } else {
                            // When the first entry is not a collection, the filtered page itself
                            // is passed on.
                            Flowable.just(it)
                        }
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onError = {
                            debugLog("Error: ${it.message}")
                            // With no playlist to start, the option goes as for an empty one.
                            hideStartWatchingOption()
                        },
                        onNext = { itemList ->
                            watchPlaylist = itemList.filterIsInstance(Video::class.java)
                            if (watchPlaylist?.isNotEmpty() == true) {
                                // The playlist keeps only Video items, so a list made up entirely
                                // of nested collections leaves it empty and hides the option.
                                watchButton?.visibility = View.VISIBLE
                                progressBar?.visibility = View.INVISIBLE
                            } else {
                                hideStartWatchingOption()
                            }
                        },
                        onComplete = {
                            if (watchPlaylist?.isNotEmpty() == true) {
                                watchButton?.visibility = View.VISIBLE
                                progressBar?.visibility = View.INVISIBLE
                            } else {
                                // Reached when the stream completes without a non-empty list,
                                // because filter dropped every empty page; watchPlaylist then
                                // still holds null from the setter or an earlier value.
                                hideStartWatchingOption()
                            }
                        }
                    )?.addTo(compositeDisposable)
            }
        }
    }

    @VisibleForTesting
    internal fun onClickedWatchButton() {
        // With no playlist stored yet, nothing is sent.
        watchPlaylist?.let {
            onActionListener?.invoke(ActionType.StartWatching(it))
        }
    }

    @VisibleForTesting
    internal fun toggleWatchlist(vhxListItem: Item) {
        // Membership read at click time decides the direction. The messages default to the remove
        // case and are replaced for an add.
        val onMyList = myListManager.isOnMyList(vhxListItem)

        val action: Completable
        var successMessageResourceId = R.string.general_my_list_removed_message_text
        var errorMessageResourceId = R.string.general_actions_my_list_remove_error

        if (onMyList) {
            action = myListManager.removeFromWatchlist(vhxListItem, null, Screen.COLLECTION_DETAIL)
        } else {
            successMessageResourceId = R.string.general_my_list_added_message_text
            errorMessageResourceId = R.string.general_actions_my_list_add_error
            action = myListManager.addToWatchlist(vhxListItem, null, Screen.COLLECTION_DETAIL)
        }

        // toSingle emits the new membership state, which becomes the button's selection; for
        // example, removing an item that was on the list completes with false and deselects the
        // button.
        action
            .toSingle { !onMyList }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    ToastHelper.showToast(context, errorMessageResourceId)
                },
                onSuccess = {
                    ToastHelper.showToast(context, successMessageResourceId)
                    myListButton?.isSelected = it
                }
            )?.addTo(compositeDisposable)
    }

    private fun setupDescription(collection: Collection) {
        // When the plain-text description is empty, the separator and about view are hidden
        // instead of showing an empty block.
        val blankDescription = collection.descriptionPlainText.isEmpty()
        // The HTML description is set only when the plain-text version is non-empty.
        if (blankDescription == false) {
            aboutTextView?.setDescriptionHtml(collection.descriptionHtml)
        } else {
            findViewById<View>(R.id.collection_info_about_separator)?.visibility = View.GONE
            aboutTextView?.visibility = View.GONE
        }
        aboutTextView?.apply {
            // Show less appears only while the text is expanded and a description exists.
            setOnViewStateChange { isShowingMore ->
                showLessText?.visibility = if (isShowingMore && !blankDescription) View.VISIBLE else View.GONE
            }
        }
    }
}
