/*
 * Shows one purchase's items in a paginated RecyclerView, with a purchase info row at position 0,
 * item rows after it, and a loader row at the end while a page loads. Pages come from the purchase
 * API, are observed on the main thread and are handed to the paginated base class, whose state and
 * items set the row count and view types. Taps on item rows and on the info row's start button
 * become PurchaseActionType events for onPurchaseActionListener. A page request timeout is
 * reported as NetworkError.
 */
package tv.vhx.tvod

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient.PurchaseApiClient
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.collection.VHXListItemHolder
import tv.vhx.extension.addToContainer
import tv.vhx.extension.asInt
import tv.vhx.extension.debugLog
import tv.vhx.extension.inflate
import tv.vhx.util.Device
import tv.vhx.util.adapters.pagination.PaginatedAdapter
import tv.vhx.util.adapters.pagination.VHXSortedPaginatedAdapter

class PurchaseAdapter(private val purchase: Purchase) : VHXSortedPaginatedAdapter<Item, RecyclerView.ViewHolder>() {

    companion object {
        /**
         * Layout ids double as view types, so onCreateViewHolder inflates the view type directly.
         */
        private val CELL = R.layout.phone_collection_item_layout
        private val CELL_TABLET = R.layout.tablet_collection_item_layout
        private val LOADING = R.layout.cell_loading

        private val INFO = R.layout.purchase_info_detail_view
    }

    var onPurchaseActionListener : ((PurchaseActionType) -> Unit)? = null

    var onFetchItemsSuccess: (() -> Unit)? = null

    /**
     * Start watching selects position 0, the first loaded item; with no items loaded,
     * SelectedItem.getItem returns null.
     */
    private val purchaseInfoActionListener : (View, Int, PurchaseActionType) -> Unit = { view, pos, type ->
        if (type == PurchaseActionType.StartWatching) {
            onPurchaseActionListener?.invoke(PurchaseActionType.SelectedItem(view, 0, items))
        }
    }

    private val disposables = CompositeDisposable()

    /**
     * Stays -1 until the first page response sets it from page.total.
     */
    override var totalItems: Int = -1

    private val isLoading: Boolean
        get() = state is PaginatedAdapter.State.Loading

    /**
     * With items loaded, the loader sits after the info row and every item, so 3 items put it at
     * index 4; with none it is the only row, at 0; it is -1 when not loading.
     */
    private val loadingIndex: Int
        get() = if (isLoading) if (items.isEmpty()) 0 else items.size + 1 else -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when(viewType) {
            LOADING -> {
                val view = parent.inflate(viewType, false)
                LoaderViewHolder(view)
            }
            INFO -> {
                val view = parent.inflate(viewType, false)
                PurchaseInfoViewHolder(view, purchaseInfoActionListener)
            }
            else -> {
                val view = parent.inflate(viewType, false)
                VHXListItemHolder(view, purchase.id, Screen.COLLECTION_DETAIL)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is VHXListItemHolder) {
            // Item rows follow the one info row (the loader row, when shown, comes after them),
            // so the offset turning an adapter position into an index into items is one.
            val index = position - 1
            items.getOrNull(index)?.let { item ->
                holder.bind(item, index == items.size - 1)
                holder.itemView.tag = index
                holder.setOnItemActionCallback { action ->
                   if (action is VHXListItemHolder.ItemAction.Selected) {
                       // indexOf gives the item's place in items, or -1 if it is absent, which
                       // getItem then turns into null.
                       onPurchaseActionListener?.invoke(PurchaseActionType.SelectedItem(holder.itemView, items.indexOf(action.item), items))
                   }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // The info row only exists once items do, so 3 items while loading give 3 + 1 + 1 = 5
        // rows.
        val itemCount = if (items.isEmpty()) 0 else items.size + 1
        return itemCount + (loadingIndex >= 0).asInt()
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            // Checked before position 0, so with no items the single row is the loader, not the
            // info row.
            position == loadingIndex -> LOADING
            position == 0 -> INFO
            else -> {
                when (Device.type) {
                    Device.Type.TABLET -> CELL_TABLET
                    else -> CELL
                }
            }
        }
    }

    override fun notifyPageUpdate(page: Int, startIndex: Int, size: Int) {
        // The page range is ignored and the whole list is redrawn.
        notifyDataSetChanged()
    }

    override fun executePageRequest(pageRequest: PaginatedAdapter.PageRequest<Item>) {
        PurchaseApiClient
            .items(purchase.id, pageRequest.page)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy (
                onSuccess = { page ->
                    totalItems = page.total
                    page.items
                            .takeIf { page.total <= 0 || !it.isEmpty() }
                            ?.let { items ->
                                if (page.total <= 0) {
                                    onFetchItemsSuccess?.invoke()
                                }
                                pageRequest.success(items) }
                },
                onError = { error ->
                    debugLog(error.message ?: "")
                    pageRequest.failed()
                }
            )
            .addToContainer(disposables)
    }

    override fun onRequestTimeout(pageRequest: PaginatedAdapter.PageRequest<Item>) {
        onPurchaseActionListener?.invoke(PurchaseActionType.NetworkError)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // clear cancels pending page requests but keeps the container usable if the adapter is
        // attached again.
        disposables.clear()
    }
}
