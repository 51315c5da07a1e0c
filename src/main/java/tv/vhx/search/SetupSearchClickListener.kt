/*
 * Resets the search screen on click: the clicked view is disabled for delayMillis to absorb
 * repeated taps, then the fragment's query is cleared, the search view unfocused and suggestions
 * shown.
 */
package tv.vhx.search

import android.view.View
import androidx.appcompat.widget.SearchView

internal class SetupSearchClickListener(
        private val clickedView: View,
        private val delayMillis: Long,
        private val searchView: SearchView,
        private val fragment: SearchFragment
) : View.OnClickListener {

    override fun onClick(v: View?) {
        clickedView.isEnabled = false
        clickedView.postDelayed({ clickedView.isEnabled = true }, delayMillis)

        fragment.apply {
            // lastQuery is emptied first so setQuery pushes the empty string; passing false leaves
            // the query unsubmitted.
            lastQuery = ""
            searchView?.setQuery(lastQuery, false)
            searchView?.clearFocus()
            showSuggestionLayout()
        }
    }
}
