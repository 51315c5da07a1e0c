package tv.vhx.search

import android.content.Context

/** A tapped recent search runs again; a removed one leaves the list and the preferences. */
internal class SuggestionListener(
    private val adapter: SearchSuggestionAdapter,
    private val fragment: SearchFragment,
    private val context: Context
) : SearchSuggestionAdapter.Listener {

    override fun onSuggestionSelected(query: String) {
        fragment.hideKeyboard()
        fragment.search(query)
    }

    /**
     * Also removed from the stored list, so it does not return when the suggestions are loaded
     * again.
     */
    override fun onSuggestionRemoved(query: String) {
        RecentSearch.removeRecentSearch(context, query)
        adapter.remove(query)
    }
}
