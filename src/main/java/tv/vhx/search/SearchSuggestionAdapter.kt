/*
 * Lists the recent searches as rows with a remove button and passes taps on to one Listener.
 * setData replaces the whole list, while add and remove change a single row and notify only that
 * row. The adapter never touches storage itself; SuggestionListener removes a query from both the
 * preferences and this list.
 */
package tv.vhx.search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R

/** The recent searches offered while the search field is empty. */
class SearchSuggestionAdapter(context: Context) : RecyclerView.Adapter<SearchSuggestionAdapter.SuggestionHolder>() {

    interface Listener {
        fun onSuggestionSelected(query: String)
        fun onSuggestionRemoved(query: String)
    }

    class SuggestionHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.search_suggestion_text)
        val removeButton: View = view.findViewById(R.id.search_suggestion_remove)
    }

    private val inflater = LayoutInflater.from(context)
    private val suggestions = mutableListOf<String>()
    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun setData(queries: List<String>) {
        suggestions.clear()
        suggestions.addAll(queries)
        notifyDataSetChanged()
    }

    /**
     * The index must lie within 0..size or the insert throws; duplicates are not checked.
     */
    fun add(query: String, index: Int) {
        suggestions.add(index, query)
        notifyItemInserted(index)
    }

    /**
     * Only the first match is removed; an unknown query changes nothing.
     */
    fun remove(query: String) {
        val index = suggestions.indexOf(query)
        if (index >= 0) {
            suggestions.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    override fun getItemCount() = suggestions.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        SuggestionHolder(inflater.inflate(R.layout.search_suggestion_item, parent, false))

    override fun onBindViewHolder(holder: SuggestionHolder, position: Int) {
        val query = suggestions[position]
        holder.text.text = query
        // The listeners capture the query text rather than the position, so a row that moved after
        // removals still reports its own query; taps are ignored while no listener is set.
        holder.itemView.setOnClickListener { listener?.onSuggestionSelected(query) }
        holder.removeButton.setOnClickListener { listener?.onSuggestionRemoved(query) }
    }
}
