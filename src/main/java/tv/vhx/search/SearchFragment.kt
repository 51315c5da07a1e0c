/*
 * Runs the search screen. Before any query it lists recent searches as suggestions; a query then
 * fetches matching videos and collections and shows them on two tabs. search() builds a request
 * through zippedSearchObservable, which records lastQuery, marks both tab adapters as searching
 * and zips the two API calls into one Single on the io scheduler. Results come back on the main
 * thread to onNextConsumer, which saves the recent search, fills the adapters and may switch tabs.
 * Failures go to onErrorConsumer. A query asked for before the view exists, or cut off by onStop,
 * waits in pendingQuery until onViewCreated or onResume runs it.
 */
package tv.vhx.search

import android.app.SearchManager
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.annotation.MainThread
import androidx.appcompat.widget.SearchView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.Video
import tv.vhx.branded.BrandedManager
import tv.vhx.collection.CollectionFragment
import tv.vhx.extension.lazyBind
import tv.vhx.util.Device
import tv.vhx.util.SafeLinearLayoutManager
import tv.vhx.util.connectivity.NoNetworkOverlayBaseFragment
import tv.vhx.util.download.ConnectivityHelper
import tv.vhx.video.VideoDetailFragment

/**
 * Builds on NoNetworkOverlayBaseFragment, which supplies
 * showNoNetworkOverlay/hideNoNetworkOverlay, onNetworkRetry, homeActivity and the tab-bar hooks
 * overridden below.
 */
class SearchFragment: NoNetworkOverlayBaseFragment() {
    companion object {
        const val VIDEOS_TAB = 0
        const val COLLECTIONS_TAB = 1

        const val COLOR_EXTRA = "Search.color"
        private const val PRODUCT_ID_EXTRA = "Search.productId"

        /**
         * The default colorExtra of -1 means no custom accent, because onViewCreated keeps only
         * values of 0 or more. The item id is stored under PRODUCT_ID_EXTRA next to it.
         */
        fun newInstance(itemId: Long, colorExtra: Int = -1): SearchFragment {
            val fragment = SearchFragment()

            val bundle = Bundle()
            bundle.putLong(PRODUCT_ID_EXTRA, itemId)
            bundle.putInt(COLOR_EXTRA, colorExtra)

            fragment.arguments = bundle

            return fragment
        }
    }

    // ~~~~~~~~
    // ~ UI ~~~
    // ~~~~~~~~

    internal val tabLayout by lazyBind<TabLayout>(R.id.search_tab_bar)
    internal val searchViewPager by lazyBind<ViewPager>(R.id.search_pager)
    internal val messageLayout by lazyBind<View>(R.id.search_message_layout)
    private val message by lazyBind<TextView>(R.id.search_message)
    internal val suggestionList by lazyBind<RecyclerView>(R.id.search_suggestions)

    /**
     * Has no storage of its own: it reads and writes the pager's adapter, so it is null while the
     * view is unbound or when the adapter is another type.
     */
    private var searchPagerAdapter: SearchPagerAdapter?
        get() = searchViewPager?.adapter as? SearchPagerAdapter
        set(adapter) { searchViewPager?.adapter = adapter }

    private var suggestionAdapter: SearchSuggestionAdapter?
        get() = suggestionList?.adapter as? SearchSuggestionAdapter
        set(adapter) { suggestionList?.adapter = adapter }

    /**
     * Set in onViewCreated from COLOR_EXTRA; when non-null it is forwarded to each
     * VideoDetailFragment opened from the results.
     */
    private var customAccentColor: Int? = null

    // ~~~~~~~~~~~~~~~~~~~~~
    // ~ Data ~~~~~~~~~~~~~~~
    // ~~~~~~~~~~~~~~~~~~~~~

    private val ANIMATION_DURATION = 150L

    /**
     * The subscription of the latest search; while it is not disposed, a request is treated as in
     * flight, which onStop checks.
     */
    private var loadItemsDisposable: Disposable? = null
    
    
    override val screen: Screen
        get() {
            return Screen.SEARCH
        }

    /**
     * Set when a request is built, not when it succeeds. search() compares against it to skip
     * repeats, and onStop and onNetworkRetry re-run it.
     */
    internal var lastQuery = ""

    /**
     * A query asked for before the view exists (a search intent at start): run in onViewCreated; or
     * one stopped in flight: run again in onResume.
     */
    private var pendingQuery: String? = null

    internal var searchView: SearchView? = null

    private val product = BrandedManager.brandedProduct

    // ~~~~~~~~~~~~~~~~~~~~~~~
    // ~ Search Listener ~~~~~
    // ~~~~~~~~~~~~~~~~~~~~~~~

    private val queryListener = QueryListener(this)

    // ~~~~~~~~~~~~
    // ~ Content ~~~
    // ~~~~~~~~~~~~

    private val searchListener: (SearchAdapter.SearchItemSelectedResult) -> Unit = { result ->
        if (result is SearchAdapter.SearchItemSelectedResult.Selected) {
            // The keyboard is dismissed before navigating. The tapped row's header view and the
            // item id as a string go to navigateToFragment.
            hideKeyboard()

            val item = result.item
            val navigationView = result.view.findViewById<View>(R.id.search_item_header)
            if (item is Video) {
                val fragment = VideoDetailFragment.newInstance(item.id)
                customAccentColor?.let {
                    // Added to the arguments that newInstance created; nothing is added if those
                    // arguments are null.
                    fragment.arguments?.putInt("VideoDetail.color", it)
                }
                // Set to true whenever the branded product is a package.
                fragment.arguments?.putBoolean("VideoDetail.noWatchlist", product.isPackage)
                homeActivity?.navigateToFragment(fragment, item.id.toString(), navigationView)
            } else if (item is Collection) {
                val fragment = CollectionFragment.newInstance(item)
                homeActivity?.navigateToFragment(fragment, item.id.toString(), navigationView)
            }
        } else if (result is SearchAdapter.SearchItemSelectedResult.NetworkError) {
            showNoNetworkOverlay()
        }
    }

    /**
     * Runs on the main thread because search() observes on AndroidSchedulers.mainThread(). When
     * addRecentSearch returns true, the query is also put at the top of the suggestion list and
     * the greeting message is hidden, so the list matches without a full refresh.
     */
    private val onNextConsumer = object : Consumer<Pair<ItemListPage<Item?>, ItemListPage<Item?>>> {
        @Throws(Exception::class)
        override fun accept(results: Pair<ItemListPage<Item?>, ItemListPage<Item?>>) {
            hideNoNetworkOverlay()

            if (context?.let { RecentSearch.addRecentSearch(it, lastQuery) } == true) {
                suggestionAdapter?.add(lastQuery, 0)
                messageLayout?.visibility = View.GONE
            }

            val videos = results.first.items
            val collections = results.second.items
            searchPagerAdapter?.let {
                it.videoAdapter.setData(videos)
                it.collectionAdapter.setData(collections)
            }
            // Move to the other tab when only that one has results
            searchViewPager?.let { pager ->
                if (pager.currentItem == VIDEOS_TAB && videos.isEmpty() && !collections.isEmpty()) {
                    // Example: on the videos tab with 0 videos and 3 collections, the pager moves
                    // to collections. If both lists are empty, or both have items, the tab stays
                    // put.
                    pager.currentItem = COLLECTIONS_TAB
                } else if (pager.currentItem == COLLECTIONS_TAB && collections.isEmpty() && !videos.isEmpty()) {
                    pager.currentItem = VIDEOS_TAB
                }
            }
        }
    }

    /**
     * With no network the overlay is shown, and its retry path reaches onNetworkRetry. Otherwise a
     * toast joins the title and message strings with a newline.
     */
    private val onErrorConsumer = object : Consumer<Throwable> {
        @Throws(Exception::class)
        override fun accept(throwable: Throwable) {
            throwable.printStackTrace()
            if (!ConnectivityHelper.hasNetworkAccess) {
                showNoNetworkOverlay()
            } else {
                val toastMessage = "${getString(R.string.search_no_connection_title_error)}\n" +
                    getString(R.string.search_no_connection_message_error)

                VHXApplication.showToast(toastMessage)
            }
        }
    }

    // ~~~~~~~~~~~~~~~~~~~~~~~~
    // ~~~ Lifecycle ~~~~~~~~~~
    // ~~~~~~~~~~~~~~~~~~~~~~~~

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onResume() {
        super.onResume()

        // Reloads recent searches, since they may have changed while the fragment was away.
        refresh()
        // Forced because a query saved by onStop equals lastQuery, and search() would otherwise
        // skip it as unchanged.
        pendingQuery?.let { pendingQuery = null; search(it, force = true) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflate(inflater, R.layout.fragment_search, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The default -1 and any other negative value become null, so no accent is forwarded.
        customAccentColor = arguments?.getInt(COLOR_EXTRA, -1)?.takeIf { it >= 0 }
        val context = view.context

        setupViews(context)
        setupSearch()

        message?.text = getString(R.string.search_greetings_message_text)
        // The pager stays hidden until showSearchingLayout reveals it for a query.
        searchViewPager?.visibility = View.GONE

        updateBottomPadding()
        // Not forced: a blank query, or one equal to lastQuery, is dropped here. pendingQuery is
        // cleared first so that search() does not store it again.
        pendingQuery?.let { pendingQuery = null; search(it) }
    }

    override fun onStop() {
        super.onStop()

        // Disposing in onStop stops results being delivered while the fragment is stopped; a search
        // still in flight is kept to run again in onResume.
        if (loadItemsDisposable?.isDisposed == false) pendingQuery = lastQuery
        loadItemsDisposable?.dispose()
    }

    override fun onEnteredForeground() {
        super.onEnteredForeground()

        updateBottomPadding()
        refresh()
    }

    override fun onBackPressed(): Boolean {
        hideKeyboard()

        // Returning false leaves the back press unconsumed by this fragment.
        return false
    }

    override fun onTabBarHeightChanged() {
        super.onTabBarHeightChanged()

        updateBottomPadding()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Makes the pager rebuild its pages for the new configuration.
        searchPagerAdapter?.notifyDataSetChanged()
    }

    override fun onNetworkRetry() {
        super.onNetworkRetry()

        // Forced so the same query runs again even though it equals lastQuery.
        search(lastQuery, force = true)
    }

    @MainThread
    private fun setupViews(context: Context) {
        suggestionList?.layoutManager = SafeLinearLayoutManager(context)

        val suggestionAdapter = SearchSuggestionAdapter(context)
        // The suggestion listener gets the adapter, this fragment and the context so it can act on
        // tapped suggestions.
        suggestionAdapter.setListener(SuggestionListener(suggestionAdapter, this, context))
        this.suggestionAdapter = suggestionAdapter

        val searchPagerAdapter = SearchPagerAdapter()
        searchPagerAdapter.setOnSearchItemSelectedListener(searchListener)
        this.searchPagerAdapter = searchPagerAdapter

        this.tabLayout?.run {
            this.setupWithViewPager(searchViewPager)
            this.addOnTabSelectedListener(TabSelectedListener(searchViewPager, this@SearchFragment))
            // hideTabs defaults to no animation, so the tab bar starts gone with zero duration.
            hideTabs()
        }

        this.searchViewPager?.run {
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit

                override fun onPageSelected(position: Int) {
                    val tab = tabLayout?.getTabAt(position)
                    // Posts a PageSelectedRunnable for the matching tab on the UI handler instead
                    // of running it inline; a null tab is passed as is.
                    VHXApplication.uiHandler.post(PageSelectedRunnable(tab))
                }

                override fun onPageScrollStateChanged(state: Int) = Unit
            })
        }
    }

    @MainThread
    private fun setupSearch() {
        searchView = (findViewById(R.id.search_view) as SearchView?)?.apply {
            val searchManager = context?.getSystemService(Context.SEARCH_SERVICE) as? SearchManager
            val searchableInfo = searchManager?.getSearchableInfo(activity?.componentName)

            // Restores lastQuery into the field without submitting it, so no search starts here.
            this.setQuery(lastQuery, false)
            this.setSearchableInfo(searchableInfo)
            this.setOnQueryTextListener(queryListener)

            val closeButton = findViewById<View>(R.id.search_close_btn)
            // A debounce of 1000 ms is handed to the close-button listener.
            val debounceDuration = TimeUnit.SECONDS.toMillis(1)

            closeButton.setOnClickListener(SetupSearchClickListener(closeButton, debounceDuration, this, this@SearchFragment))
        }
    }

    @MainThread
    private fun zippedSearchObservable(query: String): Single<Pair<ItemListPage<Item?>, ItemListPage<Item?>>> {
        // Called from search() while the chain is built, so these state changes happen right away,
        // before subscription.
        lastQuery = query

        val videoAdapter = searchPagerAdapter?.videoAdapter
        val collectionAdapter = searchPagerAdapter?.collectionAdapter

        videoAdapter?.stage = SearchAdapter.Stage.SEARCHING
        collectionAdapter?.stage = SearchAdapter.Stage.SEARCHING

        // Clearing the adapters and switching to the result layout are posted to the UI handler,
        // while the adapter stage changes above happen at once.
        VHXApplication.uiHandler.post(object: Runnable {
            override fun run() {
                videoAdapter?.clear()
                collectionAdapter?.clear()

                showSearchingLayout(true)
            }
        })

        val client = VimeoOTTApiClient.product(product)

        // Errors from the video search are replaced through ZippedSearchErrorFallback. The
        // collection search has no fallback, so its failure fails the zipped Single and reaches
        // onErrorConsumer.
        val searchForVideos = client.searchForVideos(query).onErrorReturn(ZippedSearchErrorFallback)
        val searchForCollections = client.searchCollections(query)

        // zipWith emits only after both calls succeed, pairing videos (first) with collections
        // (second). subscribeOn(Schedulers.io()) moves the calls off the main thread.
        return searchForVideos.zipWith<ItemListPage<Collection>, Pair<ItemListPage<Item?>, ItemListPage<Item?>>>(searchForCollections, ZippedSearchZipFunction).subscribeOn(Schedulers.io())
    }

    @MainThread
    private fun refresh() {
        context?.let{
            // The greeting message is visible only when there are no recent searches.
            val searches = RecentSearch.getRecentSearches(it)
            suggestionAdapter?.setData(searches)
            messageLayout?.visibility = when (searches.isEmpty()) {
                true -> View.VISIBLE
                false -> View.GONE
            }
        }
    }

    @MainThread
    private fun showSearchingLayout(withTabs: Boolean) {
        // With tabs, the visibility changes run only after the tab animation ends; without tabs
        // they run at once.
        if (withTabs) {
            showTabs {
                this.suggestionList?.visibility = View.GONE
                this.searchViewPager?.visibility = View.VISIBLE
                this.messageLayout?.visibility = View.GONE
            }
        } else {
            this.suggestionList?.visibility = View.GONE
            this.searchViewPager?.visibility = View.VISIBLE
            this.messageLayout?.visibility = View.GONE
        }
    }

    @MainThread
    internal fun showSuggestionLayout() {
        // Hides the tabs without animation and shows the suggestion list alone.
        hideTabs()
        suggestionList?.visibility = View.VISIBLE
        searchViewPager?.visibility = View.GONE
        messageLayout?.visibility = View.GONE
    }

    @MainThread
    internal fun showTabs(onShow: () -> Unit = {}) {
        this.tabLayout?.run {
            visibility = View.VISIBLE

            // Slides the bar back to translationY 0 with full alpha over ANIMATION_DURATION (150
            // ms), then runs onShow through ShowTabsEndAction.
            ViewCompat.animate(this)
                .translationY(0f)
                .alpha(1f)
                .setDuration(ANIMATION_DURATION)
                .withEndAction(ShowTabsEndAction(onShow))
                .start()
        }
    }

    @MainThread
    internal fun hideKeyboard() {
        // Does nothing when there is no search view; it hides the keyboard from the search view's
        // window and clears its focus.
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        searchView?.run {
            imm?.hideSoftInputFromWindow(windowToken, 0)
            clearFocus()
        }
    }

    @MainThread
    private fun hideTabs(animate: Boolean = false, onHide: (() -> Unit)? = null) {

        this.tabLayout?.run {
            // Moves the bar up by its own height (for example, 48 px gives translationY -48) and
            // fades it out. The view is set to GONE and onHide runs in the end action, so callers
            // see the bar gone only after it finishes, with duration 0 when animate is false.
            ViewCompat.animate(this)
                .translationY(-height.toFloat())
                .alpha(0f)
                .setDuration(if (animate) ANIMATION_DURATION else 0L)
                .withEndAction {
                    visibility = View.GONE
                    onHide?.invoke()
                }.start()
        }
    }

    @MainThread
    private fun updateBottomPadding() {
        // The bottom padding equals the home activity's tab bar height, or Device.actionBarHeight
        // when there is no home activity; the other sides keep their padding.
        searchViewPager?.run {
            setPadding(
                paddingLeft,
                paddingTop,
                paddingRight,
                homeActivity?.tabBarHeight ?: Device.actionBarHeight
            )
        }
    }

    /**
     * With no view yet, the query is only stored for onViewCreated. Otherwise it runs when it is
     * non-blank and differs from lastQuery, or when forced. Example: with lastQuery "cats",
     * search("cats") and search("  ") do nothing, while search("cats", force = true) repeats the
     * request.
     */
    fun search(query: String, force: Boolean = false) {
        if (view == null) {
            pendingQuery = query
            return
        }
        if ((query.isNotBlank() && (query != lastQuery)) || force) {
            // An earlier request still in flight is disposed, so its results cannot replace the
            // newer query's.
            loadItemsDisposable?.dispose()
            // doOnSubscribe writes the query into the search view without submitting it, so
            // queries from suggestions or intents show in the field.
            loadItemsDisposable = zippedSearchObservable(query)
                .doOnSubscribe{ searchView?.setQuery(query, false) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onNextConsumer, onErrorConsumer)
        }
    }
}
