/*
 * Holds the screen logic shared by the browse and lists tabs. reload clears any running load,
 * shows progress and subscribes to the subclass's loadRows, then shows the result through a
 * BrowseAdapter, or an error message with a retry button. rows keeps the list being shown, and the
 * click callbacks look items up in it by the positions the cells report. A load starts when the
 * view is created and again on each sign-in or sign-out while the view exists.
 */
package tv.vhx.browse

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.api.RestClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.video.Video
import tv.vhx.branded.BrandedManager
import tv.vhx.branded.brandedProductApiClient
import tv.vhx.collection.CollectionFragment
import tv.vhx.extension.debugLog
import tv.vhx.tvod.PurchaseFragment
import tv.vhx.ui.subscription.LaunchAnimation
import tv.vhx.ui.subscription.LaunchOptions
import tv.vhx.util.AuthenticationObserver
import tv.vhx.util.Device
import tv.vhx.video.VideoDetailFragment

/**
 * A screen of rows of cells (browse, lists): loads its rows with [loadRows], opens what a cell
 * shows, and loads again when the user signs in or out.
 */
abstract class BrowseRowsFragment : BaseFragment(), BrowseAdapter.OnActionListener, AuthenticationObserver {

    /**
     * Holds only the current load. reload and onDestroyView clear it, so an older result never
     * replaces newer rows or touches a destroyed view.
     */
    private val disposables = CompositeDisposable()
    /**
     * Set in the same callback that sets the adapter, so positions reported by cells match these
     * rows.
     */
    protected var rows: List<BrowseRowAdapter> = emptyList()
        private set

    protected abstract val titleText: String

    /** The rows to show, for a cell [itemWidth] pixels wide. */
    protected abstract fun loadRows(itemWidth: Int): Single<List<BrowseRowAdapter>>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflate(inflater, R.layout.fragment_browse, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.browse_title).text = titleText
        reload()
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    /**
     * Without a view there is nothing to refresh, and onViewCreated loads anyway when the view
     * comes back.
     */
    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) {
        if (view != null) reload()
    }

    /** Shows [message] instead of rows; with [action], a button under it. */
    protected fun showMessage(message: String?, actionText: String? = null, action: (() -> Unit)? = null) {
        // A null message hides the text, and the button shows only when an action is given.
        findViewById<TextView>(R.id.browse_message)?.apply { text = message; isVisible = message != null }
        findViewById<Button>(R.id.browse_action_button)?.apply {
            text = actionText
            isVisible = action != null
            setOnClickListener { action?.invoke() }
        }
    }

    fun reload() {
        val list = findViewById<RecyclerView>(R.id.browse_list) ?: return
        disposables.clear()
        showMessage(null)
        findViewById<View>(R.id.browse_progress)?.isVisible = true
        // Results are delivered on the main thread because they set the adapter. doFinally hides
        // the progress indicator after success, error or disposal alike.
        loadRows(itemWidth())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally { findViewById<View>(R.id.browse_progress)?.isVisible = false }
            .subscribeBy(
                onSuccess = {
                    rows = it
                    list.adapter = BrowseAdapter(it, this)
                    if (it.isEmpty()) onNoRows()
                },
                onError = {
                    debugLog("Loading rows failed", it)
                    showMessage(getString(R.string.browse_load_error_text), getString(R.string.browse_retry_button)) { reload() }
                })
            .addTo(disposables)
    }

    protected open fun onNoRows() = showMessage(getString(R.string.lists_empty_text))

    /**
     * The smaller screen side is used so the width is the same in either orientation. For example,
     * on a phone with a 1080 px smaller side and 48 px padding, (1080 - 96) / 2.3 = 427.8, so
     * cells are 427 px wide and 2.3 of them fit across.
     */
    private fun itemWidth(): Int {
        val padding = resources.getDimensionPixelSize(if (Device.type == Device.Type.TABLET) R.dimen.tablet_browse_padding else R.dimen.phone_browse_padding)
        val cellsPerScreen = if (Device.type == Device.Type.TABLET) 4.3f else 2.3f
        return ((Device.smallerScreenDimension - 2 * padding) / cellsPerScreen).toInt()
    }

    override fun onItemClick(view: View, rowPosition: Int, itemPosition: Int, fromWatchNowButton: Boolean) {
        // Positions from a stale cell can point past the current rows; getOrNull then ignores the
        // tap.
        val row = rows.getOrNull(rowPosition) ?: return
        val item = row.items.getOrNull(itemPosition) ?: return
        // A video gets its row's collection id only in a COLLECTION row, and items of any other
        // type do nothing.
        val fragment = when (item) {
            is Video -> VideoDetailFragment.newInstance(item.id, row.collection.id.takeIf { row.kind == BrowseRowAdapter.Kind.COLLECTION }, fromWatchNowButton)
            is Collection -> CollectionFragment.newInstance(item)
            is Purchase -> PurchaseFragment.newInstance(item.id)
            else -> return
        }
        val sharedView = view.findViewById<View>(R.id.browse_cell_thumbnail)?.takeIf { ViewCompat.getTransitionName(it) != null }
        homeActivity?.navigateToFragment(fragment, item.id.toString(), sharedView)
    }

    override fun onViewAllClick(rowPosition: Int) {
        val row = rows.getOrNull(rowPosition) ?: return
        when (row.kind) {
            BrowseRowAdapter.Kind.COLLECTION ->
                homeActivity?.navigateToFragment(CollectionFragment.newInstance(row.collection), row.collection.id.toString())
            else -> onViewAllClick(row)
        }
    }

    /** "View all" of a row that is not a collection. */
    protected abstract fun onViewAllClick(row: BrowseRowAdapter)

    override fun onForbiddenAction() {
        homeActivity?.launchSubscriptionGate(LaunchOptions(launchAnimation = LaunchAnimation.SLIDE))
    }

    /**
     * continueWatching asks each collection for its resume items one at a time and treats a
     * failing collection as having no items. It keeps the first copy of a video that appears in
     * several collections, so [a, b] and [b, c] give [a, b, c].
     */
    companion object {
        /**
         * This is a getter, so the branded product client is looked up again on each use.
         */
        private val product get() = VimeoOTTApiClient.brandedProductApiClient

        /** A row named [name] holding [items] (none when there are no items). */
        fun row(name: String, items: List<Item>, kind: BrowseRowAdapter.Kind, itemWidth: Int, listener: BrowseAdapter.OnActionListener, id: Long = 0) =
            items.takeIf { it.isNotEmpty() }?.let {
                // Rows that are not collections get a Collection built here, holding only the
                // title and id (0 by default), to serve as the row's label.
                BrowseRowAdapter(Collection().also { c -> c.id = id; c.name = name }, it, kind, itemWidth, listener)
            }

        /** The brand's collections, every page. */
        fun collections(): Single<List<Collection>> =
            VimeoOTTApiClient.allPages { RestClient.apiServices.collections(BrandedManager.brandedProductId, null) }

        /** The signed-in user's started videos, across the brand's collections; none when signed out. */
        fun continueWatching(collections: List<Collection>): Single<List<Item>> =
            Single.concat(collections.map { c -> product.collection(c.id).resume().map { it.items }.onErrorReturnItem(emptyList()) })
                .toList()
                .map<List<Item>> { lists -> lists.flatten().distinctBy { it.id } }

        /** The user's My List; none without a subscription. */
        fun myList(): Single<List<Item>> = product.myListManager.refreshMyList().onErrorReturnItem(emptyList())
    }
}
