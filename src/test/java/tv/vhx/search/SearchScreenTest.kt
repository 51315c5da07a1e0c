package tv.vhx.search

import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.R
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.branded.BrandedManager
import tv.vhx.idleMainUntil
import tv.vhx.showList
import tv.vhx.startApiServer
import tv.vhx.themedActivity

/** The search screen's parts as SearchFragment joins them, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {

    private val server = startApiServer()
    private val activity = themedActivity()
    private val client = VimeoOTTApiClient.product(BrandedManager.getBrandedProduct())

    @After
    fun stop() = server.shutdown()

    private fun search(query: String) = client.searchForVideos(query).onErrorReturn(ZippedSearchErrorFallback)
        .zipWith(client.searchCollections(query), ZippedSearchZipFunction).blockingGet()

    @Test
    fun resultsFillBothTabsOrShowTheirMessage() {
        val pager = SearchPagerAdapter()
        val selected = mutableListOf<SearchAdapter.SearchItemSelectedResult>()
        pager.setOnSearchItemSelectedListener { selected += it }
        pager.videoAdapter.stage = SearchAdapter.Stage.SEARCHING
        val list = activity.showList(pager.videoAdapter)
        idleMainUntil { list.childCount == 1 }

        val (videos, collections) = search("harbour")
        pager.videoAdapter.setData(videos.items)
        pager.collectionAdapter.setData(collections.items)
        idleMainUntil { list.childCount == 2 }
        assertEquals(listOf("The Harbour", "Harbour Tales Trailer"), (0..1).map { list.getChildAt(it).findViewById<TextView>(R.id.search_item_title).text.toString() })
        assertEquals(listOf(10L), collections.items.map { it.id })
        list.getChildAt(0).performClick()
        assertEquals(103L, (selected.single() as SearchAdapter.SearchItemSelectedResult.Selected).item.id)

        pager.videoAdapter.setData(search("nothing like this").first.items)
        idleMainUntil { list.getChildAt(0)?.id == R.id.search_no_results }
    }

    @Test
    fun recentSearchesAreSuggestedNewestFirst() {
        assertTrue(RecentSearch.addRecentSearch(activity, "harbour"))
        assertTrue(RecentSearch.addRecentSearch(activity, "night"))
        assertFalse(RecentSearch.addRecentSearch(activity, "harbour"))
        val suggestions = SearchSuggestionAdapter(activity)
        suggestions.setData(RecentSearch.getRecentSearches(activity))
        val list = activity.showList(suggestions)
        idleMainUntil { list.childCount == 2 }
        assertEquals("harbour", list.getChildAt(0).findViewById<TextView>(R.id.search_suggestion_text).text.toString())
    }
}
