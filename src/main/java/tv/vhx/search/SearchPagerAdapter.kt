/*
 * Builds the two search result pages on demand, each a new RecyclerView bound to one of two
 * long-lived SearchAdapter instances. Results therefore survive a page being destroyed and built
 * again. Position 0 is videos, and any other position is collections.
 */
package tv.vhx.search

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.util.SafeLinearLayoutManager

/** The two result pages of a search, videos then collections, each a list. */
class SearchPagerAdapter : PagerAdapter() {

    val videoAdapter = SearchAdapter()
    val collectionAdapter = SearchAdapter()

    /**
     * The list order fixes the page positions: index 0 is videos and 1 is collections, matching
     * getPageTitle.
     */
    private val adapters get() = listOf(videoAdapter, collectionAdapter)

    fun setOnSearchItemSelectedListener(listener: (SearchAdapter.SearchItemSelectedResult) -> Unit) {
        adapters.forEach { it.onItemSelected = listener }
    }

    override fun getCount() = adapters.size

    override fun getPageTitle(position: Int): CharSequence = VHXApplication.getString(
        if (position == 0) R.string.search_tabs_videos_title_text else R.string.search_tabs_collections_title_text)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val list = RecyclerView(container.context)
        list.layoutManager = SafeLinearLayoutManager(container.context)
        list.adapter = adapters[position]
        container.addView(list)
        return list
    }

    /**
     * Unbinding lets the discarded list let go of the adapter, which is bound again to a new list
     * when the page is rebuilt.
     */
    override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
        (page as RecyclerView).adapter = null
        container.removeView(page)
    }

    /**
     * The page object is the view itself, since instantiateItem returns the list.
     */
    override fun isViewFromObject(view: View, page: Any) = view === page
}
