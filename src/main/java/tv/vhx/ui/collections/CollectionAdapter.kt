/*
 * A sorted, paged RecyclerView adapter for a collection's items. Rows run: an optional header,
 * then the items, then one loader row while a page request is pending. Every item position is
 * offset by headerCount. Each page comes from the API client; on success totalItems is set and the
 * items go to the base class, which re-sorts and calls notifyPageUpdate. Header and item actions
 * become CollectionActionType values for the single listener. Detaching cancels pending requests
 * and disposes the header.
 */
package tv.vhx.ui.collections

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.Product
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.extension.inflate
import tv.vhx.tvod.LoaderViewHolder
import tv.vhx.util.Device
import tv.vhx.util.adapters.pagination.PaginatedAdapter
import tv.vhx.util.adapters.pagination.VHXSortedPaginatedAdapter

/**
 * The items of a collection, paged from the server, under a header (CollectionDetailView: watch,
 * trailer, My List, share, description) except in the category layout. With a season id above 0
 * the items are that season's.
 */
class CollectionAdapter(
    product: Product,
    private val collection: Collection,
    private val isCategory: Boolean,
    seasonId: Long? = null
) : VHXSortedPaginatedAdapter<Item, RecyclerView.ViewHolder>() {

    private class HeaderHolder(val detailView: CollectionDetailView) : RecyclerView.ViewHolder(detailView)

    companion object {
        /**
         * Layout ids double as view types, so onCreateViewHolder inflates viewType directly.
         * HEADER is 1, which no app layout resource id equals.
         */
        private const val HEADER = 1
        private val LOADING = R.layout.cell_loading
        private val CELL = R.layout.phone_collection_item_layout
        private val CELL_TABLET = R.layout.tablet_collection_item_layout
    }

    /**
     * A season id is used only above 0. Null, 0 or a negative id fall back to the collection's own
     * id.
     */
    private val itemsClient = VimeoOTTApiClient.product(product)
        .collection(seasonId?.takeIf { it > 0 } ?: collection.id)
    private val disposables = CompositeDisposable()
    /**
     * Kept so refresh and dispose can reach the header. It is set when the header holder is
     * created.
     */
    private var headerView: CollectionDetailView? = null
    private var onFetchItemsSuccess: (() -> Unit)? = null

    var onCollectionActionListener: ((CollectionActionType) -> Unit)? = null
        private set

    fun setOnFetchItemsSuccess(listener: () -> Unit) {
        onFetchItemsSuccess = listener
    }

    fun setOnCollectionActionListener(listener: (CollectionActionType) -> Unit) {
        onCollectionActionListener = listener
    }

    /**
     * The category layout has no header row, so item positions start at 0 there.
     */
    private val headerCount get() = if (isCategory) 0 else 1

    private val isLoading get() = state is PaginatedAdapter.State.Loading

    /**
     * For example, with a header, 20 items and a pending page there are 1 + 20 + 1 = 22 rows.
     */
    override fun getItemCount() = headerCount + items.size + if (isLoading) 1 else 0

    /**
     * With a header and 20 items: position 0 is HEADER, 1 to 20 are cells, and 21 is LOADING.
     * Phone or tablet cell layout is decided at each call.
     */
    override fun getItemViewType(position: Int) = when {
        position < headerCount -> HEADER
        position - headerCount < items.size -> if (Device.type == Device.Type.TABLET) CELL_TABLET else CELL
        else -> LOADING
    }

    /** Header and loading rows span every column of the category grid. */
    fun getSpanSize(position: Int, numberOfColumns: Int) =
        if (getItemViewType(position) == HEADER || getItemViewType(position) == LOADING) numberOfColumns else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        // One detail view per header holder; it matches the list's width and wraps its height.
        HEADER -> HeaderHolder(CollectionDetailView(parent.context).also { view ->
            view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            headerView = view
        })
        LOADING -> LoaderViewHolder(parent.inflate(viewType))
        else -> VHXListItemHolder(parent.inflate(viewType), collection.id, Screen.COLLECTION_DETAIL)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderHolder -> holder.detailView.apply {
                // Identity check: the collection is assigned only when the view holds a different
                // Collection object, so rebinding doesn't set it again.
                if (this.collection !== this@CollectionAdapter.collection) this.collection = this@CollectionAdapter.collection
                // The listener is replaced at every bind, so it always reports for the current
                // view.
                onActionListener = { action -> onHeaderAction(action, this) }
            }
            is VHXListItemHolder -> {
                val index = position - headerCount
                // The second argument is true only for the last item.
                holder.bind(items[index], index == items.size - 1)
                // Only Selected actions go to the listener; other item actions are ignored here.
                holder.setOnItemActionCallback { action ->
                    if (action is VHXListItemHolder.ItemAction.Selected) {
                        onCollectionActionListener?.invoke(
                            CollectionActionType.SelectedItem(action.item, action.parentId, holder.itemView, action.onFullscreen))
                    }
                }
            }
        }
    }

    private fun onHeaderAction(action: CollectionDetailView.ActionType, view: View) {
        val type = when (action) {
            // Watching starts with the first video of the playlist the header prepared.
            is CollectionDetailView.ActionType.StartWatching -> action.watchList.firstOrNull()
                ?.let { CollectionActionType.SelectedItem(it, collection.id, view, onFullscreen = true) }
            // A collection without a trailer id, or an empty watch list above, sends nothing,
            // because a null type is dropped below.
            CollectionDetailView.ActionType.WatchTrailer -> collection.trailerId?.let { CollectionActionType.WatchTrailer(it) }
            CollectionDetailView.ActionType.PermissionRequired -> CollectionActionType.PermissionRequired
        }
        type?.let { onCollectionActionListener?.invoke(it) }
    }

    /** Asks the header again whether to offer Resume or Start watching. */
    fun refreshCollectionInfoResumeLayout() {
        headerView?.refresh()
    }

    fun showSortDialog(context: Context?) {
        context ?: return
        // Dialog positions map straight to sortBy: 0 default, 1 alphabetical, 2 reverse
        // alphabetical, 3 recently updated. sortIndex checks the current order.
        val orders = arrayOf(R.string.collection_sort_default_text, R.string.collection_sort_alphabetical_text,
            R.string.collection_sort_reverse_alphabetical_text, R.string.collection_sort_recently_updated_text)
            .map { context.getString(it) }.toTypedArray()
        AlertDialog.Builder(context)
            .setTitle(R.string.collection_sort_title_text)
            .setSingleChoiceItems(orders, sortIndex) { dialog, which ->
                sortBy(which)
                dialog.dismiss()
            }
            .show()
    }

    override fun notifyPageUpdate(page: Int, startIndex: Int, size: Int) {
        // Every page re-sorts the whole list, so every row may have moved.
        notifyDataSetChanged()
    }

    /**
     * firstOrError takes only the first emission. An empty stream or any error calls failed().
     * totalItems and the fetch listener are set before the items are handed over.
     */
    override fun executePageRequest(pageRequest: PaginatedAdapter.PageRequest<Item>) {
        itemsClient.items(pageRequest.page)
            .firstOrError()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = { page ->
                    totalItems = page.total
                    onFetchItemsSuccess?.invoke()
                    pageRequest.success(page.items)
                },
                onError = { pageRequest.failed() }
            )
            .addTo(disposables)
    }

    /**
     * A timeout is reported to the listener as a network error; this adapter doesn't retry it.
     */
    override fun onRequestTimeout(pageRequest: PaginatedAdapter.PageRequest<Item>) {
        onCollectionActionListener?.invoke(CollectionActionType.NetworkError)
    }

    /**
     * clear() rather than dispose() keeps the container usable if the adapter is attached again.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        disposables.clear()
        headerView?.dispose()
    }
}
