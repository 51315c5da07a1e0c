/*
 * Drives the Search tab of a started home screen against a local API server. Queries go in through
 * the fragment's search view, and the results are read back as the texts its pager shows. Every
 * test gets the tab from searchTab, which waits until the fragment and its search view exist, so
 * they can be used right away. The server can hold back requests that match a query string, or it
 * can be shut down. The tests use this to check late answers, searches after a restart, and the
 * empty and error messages.
 */
package tv.vhx.search

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import tv.vhx.VHXApplication
import tv.vhx.home.HomeActivity
import tv.vhx.home.collectionOffersSort
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem
import tv.vhx.home.shownTexts
import tv.vhx.home.startHome
import tv.vhx.idleMainUntil
import tv.vhx.startApiServer

/** The Search tab of HomeActivity (SearchFragment) against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class SearchFragmentTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own server.
     */
    private val server = startApiServer()

    /**
     * Wrapped in runCatching because one test has already shut the server down.
     */
    @After
    fun stop() { runCatching { server.shutdown() } }

    /**
     * Kept so a test can drive the activity's lifecycle, as the restart test does.
     */
    private lateinit var home: ActivityController<HomeActivity>

    private fun searchTab(): SearchFragment {
        // Set before startHome, which builds the activity and sets it up at once.
        VHXApplication.preferences.isBrowsingEnabled = true
        val activity = startHome(HomeActivity::class.java).also { home = it }.get()
        activity.selectTab(HomeTabBarItem.SEARCH)
        idleMainUntil { activity.visibleTabFragment is SearchFragment }
        return (activity.visibleTabFragment as SearchFragment).also { idleMainUntil { it.searchView != null } }
    }

    /**
     * Passing true submits the query, as the keyboard's search action does.
     */
    private fun SearchFragment.submit(query: String) = searchView!!.setQuery(query, true)

    /**
     * Only views that are shown count, so results on hidden pages or in hidden views drop out.
     */
    private fun SearchFragment.results() = shownTexts(searchViewPager!!)

    @Test
    fun aQueryFillsTheTabsShowsTheOneWithResultsAndIsSuggestedLater() {
        val search = searchTab()
        assertTrue(shownTexts(search.requireView()).contains("Search for videos and collections."))

        search.submit("harbour")
        idleMainUntil { search.results().containsAll(listOf("The Harbour", "Harbour Tales Trailer", "Harbour Tales")) }
        // The query matches videos, so the videos tab is the one selected.
        assertEquals(SearchFragment.VIDEOS_TAB, search.searchViewPager!!.currentItem)
        assertEquals(View.VISIBLE, search.tabLayout!!.visibility)

        // Only a collection is named so: its tab comes forward.
        search.submit("documentaries")
        idleMainUntil { "Documentaries" in search.results() }
        assertEquals(SearchFragment.COLLECTIONS_TAB, search.searchViewPager!!.currentItem)
        (search.searchViewPager!!.getChildAt(SearchFragment.COLLECTIONS_TAB) as RecyclerView).getChildAt(0).performClick()
        // The collection screen has opened once its toolbar shows the sort action.
        idleMainUntil { (search.requireActivity() as HomeActivity).collectionOffersSort() }
        // Pops the collection screen so the search tab shows again for the suggestions.
        search.requireActivity().supportFragmentManager.popBackStackImmediate()

        // Clearing the field offers the recent searches, newest first.
        search.searchView!!.setQuery("", false)
        // Two suggestions are expected, one for each submitted query.
        idleMainUntil { search.suggestionList!!.isShown && search.suggestionList!!.childCount == 2 }
        // Blank texts are filtered out so that only the query labels are compared.
        assertEquals(listOf("documentaries", "harbour"), shownTexts(search.suggestionList!!).filter { it.isNotBlank() })
    }

    @Test
    fun aSlowEarlierQueryDoesNotReplaceTheLaterOnesResults() {
        val search = searchTab()
        // Holds back answers to the first query so they arrive after the second query's answers.
        server.slowRequest = "query=harbour"
        search.submit("harbour")
        search.submit("documentaries")
        // Real sleeps let the held-back answers arrive, and each idle pass runs whatever they
        // posted to the main looper.
        repeat(20) { Thread.sleep(200); idleMainUntil { true } } // the first query's late answers come meanwhile
        idleMainUntil { "Documentaries" in search.results() }
        // The late answers for the first query must not replace the second query's results.
        assertFalse("The Harbour" in search.results())
    }

    @Test
    fun aSearchStoppedInFlightRunsAgainWhenTheAppComesBack() {
        val search = searchTab()
        server.slowRequest = "query=harbour"
        search.submit("harbour")
        // The lifecycle round trip happens while the first query's request is still held back.
        home.pause().stop().restart().resume() // restart starts it again
        idleMainUntil { "The Harbour" in search.results() }
    }

    @Test
    fun anEmptyResultAndANetworkErrorShowTheirMessages() {
        val search = searchTab()
        search.submit("nothing like this")
        // Both tabs show their empty message, so the list holds the text twice.
        idleMainUntil { search.results() == listOf("No results.", "No results.") }

        // With the server gone, the next search fails and a toast appears instead of the page
        // messages.
        server.shutdown()
        search.submit("harbour")
        idleMainUntil { ShadowToast.getTextOfLatestToast() == "Search failed.\nCheck your connection and try again." }
    }
}
