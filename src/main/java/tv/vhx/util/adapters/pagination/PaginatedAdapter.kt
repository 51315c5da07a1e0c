package tv.vhx.util.adapters.pagination

import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit

/**
 * A list adapter that loads its items page by page (pages count from 1): the first page when it
 * is attached to a list, the next one when the list scrolls near its end, until [totalItems] are
 * loaded or a page comes back empty. A failed page is asked again every [RETRY_DELAY_MS]; a page
 * not loaded [REQUEST_TIMEOUT_MS] after it was first asked is given up: [onRequestTimeout].
 */
abstract class PaginatedAdapter<X, T : RecyclerView.ViewHolder> : RecyclerView.Adapter<T>() {

    companion object {
        val REQUEST_TIMEOUT_MS = TimeUnit.SECONDS.toMillis(10)
        val RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(2)
        /**
         * The next page is asked when the last visible position is within 3 of the end. Example:
         * with 20 items, position 17 triggers it.
         */
        private const val PRELOAD_DISTANCE = 3
    }

    /**
     * Loading blocks new requests. Failed is set only by the timeout. Complete stops all further
     * loading.
     */
    sealed class State {
        object Idle : State()
        object Loading : State()
        object Failed : State()
        object Complete : State()
    }

    /** One page asked of [executePageRequest]; answer it once with [success] or [failed]. */
    class PageRequest<X> internal constructor(
        val page: Int,
        private val onSuccess: (PageRequest<X>, List<X>) -> Unit,
        private val onFailed: (PageRequest<X>) -> Unit
    ) {
        fun success(pageItems: List<X>) = onSuccess(this, pageItems)

        fun failed() = onFailed(this)
    }

    val items = mutableListOf<X>()

    /** All items the server has, -1 while unknown. */
    open var totalItems: Int = -1

    var state: State = State.Idle
        private set

    /**
     * Page number of the last page added; 0 means none has loaded yet.
     */
    private var lastLoadedPage = 0
    private var currentRequest: PageRequest<X>? = null
    private val handler = Handler(Looper.getMainLooper())
    private val itemsUpdatedListeners = mutableListOf<() -> Unit>()

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val lastVisible = (recyclerView.layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition() ?: return
            if (lastVisible >= itemCount - PRELOAD_DISTANCE) loadNextPage()
        }
    }

    abstract fun executePageRequest(pageRequest: PageRequest<X>)

    abstract fun onRequestTimeout(pageRequest: PageRequest<X>)

    /** Told after a page's items were added at startIndex. */
    open fun notifyPageUpdate(page: Int, startIndex: Int, size: Int) {
        notifyItemRangeInserted(startIndex, size)
    }

    fun addOnItemsUpdatedListener(listener: () -> Unit) {
        itemsUpdatedListeners.add(listener)
    }

    val hasMorePages: Boolean
        get() = state != State.Complete && (totalItems < 0 || items.size < totalItems)

    fun loadNextPage() {
        if (state == State.Loading || !hasMorePages) return
        // The timeout is never cancelled on success. The identity and state check makes a timer
        // left from an earlier or answered request do nothing.
        val pageRequest = PageRequest(lastLoadedPage + 1, ::onPageLoaded, ::onPageFailed)
        currentRequest = pageRequest
        state = State.Loading
        handler.postDelayed({
            if (pageRequest === currentRequest && state == State.Loading) {
                state = State.Failed
                onRequestTimeout(pageRequest)
            }
        }, REQUEST_TIMEOUT_MS)
        // Called after state is Loading, so an answer given synchronously inside this call is
        // still accepted.
        executePageRequest(pageRequest)
    }

    /** Forgets every item and loads again from the first page. */
    fun reset() {
        // Cleared first, so a late answer to the old request is ignored. Pending timeouts and
        // retries are dropped next.
        currentRequest = null
        handler.removeCallbacksAndMessages(null)
        items.clear()
        totalItems = -1
        lastLoadedPage = 0
        state = State.Idle
        notifyDataSetChanged()
        loadNextPage()
    }

    private fun onPageLoaded(pageRequest: PageRequest<X>, pageItems: List<X>) {
        // Answers to a replaced request, or after a timeout or detach, are dropped.
        if (pageRequest !== currentRequest || state != State.Loading) return
        lastLoadedPage = pageRequest.page
        val startIndex = items.size
        items.addAll(pageItems)
        // While totalItems is -1, only an empty page ends loading.
        state = if (pageItems.isEmpty() || (totalItems >= 0 && items.size >= totalItems)) State.Complete else State.Idle
        itemsUpdatedListeners.forEach { it() }
        // The list calls onScrolled after its next layout too, so a short page asks for the next.
        notifyPageUpdate(pageRequest.page, startIndex, pageItems.size)
    }

    private fun onPageFailed(pageRequest: PageRequest<X>) {
        if (pageRequest !== currentRequest || state != State.Loading) return
        // The same request is asked again. The first ask's timeout still runs, so retries stop
        // once it sets Failed.
        handler.postDelayed({
            if (pageRequest === currentRequest && state == State.Loading) executePageRequest(pageRequest)
        }, RETRY_DELAY_MS)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        recyclerView.addOnScrollListener(scrollListener)
        // A page that timed out may be asked again once the list is back.
        if (state == State.Failed) state = State.Idle
        if (lastLoadedPage == 0) loadNextPage()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        recyclerView.removeOnScrollListener(scrollListener)
        // The request in flight is forgotten and Loading returns to Idle, so the page is asked
        // again later.
        handler.removeCallbacksAndMessages(null)
        if (state == State.Loading) state = State.Idle
        currentRequest = null
    }
}
