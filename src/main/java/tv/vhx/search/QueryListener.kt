package tv.vhx.search

import androidx.appcompat.widget.SearchView

/** A submitted query is searched; clearing the field brings the recent searches back. */
internal class QueryListener(private val fragment: SearchFragment) : SearchView.OnQueryTextListener {

    override fun onQueryTextSubmit(query: String): Boolean {
        fragment.hideKeyboard()
        fragment.search(query)
        // True: the query is handled here, so SearchView does not run its own search.
        return true
    }

    override fun onQueryTextChange(newText: String): Boolean {
        if (newText.isEmpty()) {
            fragment.showSuggestionLayout()
        }
        // False leaves SearchView to carry on with its own handling.
        return false
    }
}
