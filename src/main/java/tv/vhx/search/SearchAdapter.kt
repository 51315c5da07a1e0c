/*
 * Shows one tab of search results, choosing among three kinds of row from the stage and the item
 * count. Callers set stage to SEARCHING before a search and then call setData with the results,
 * which drops nulls and moves the stage to RESULTS; clear empties the list but keeps the stage.
 * Taps go out through onItemSelected, and network access is checked at the moment of the tap. Each
 * of these changes redraws the whole list.
 */
package tv.vhx.search

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.formattedCount
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.formattedDuration
import tv.vhx.util.download.ConnectivityHelper
import tv.vhx.util.imaging.loadImage

/**
 * One tab of search results: a spinner while [stage] is SEARCHING, then the items, or a "no
 * results" message when the search found none.
 */
class SearchAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * With an empty list, IDLE shows nothing, while SEARCHING and RESULTS show a single message
     * row.
     */
    enum class Stage { IDLE, SEARCHING, RESULTS }

    /**
     * What a tap reports: the item with the view that was tapped, or NetworkError when there is no
     * network access.
     */
    sealed class SearchItemSelectedResult {
        class Selected(val item: Item, val view: View) : SearchItemSelectedResult()
        object NetworkError : SearchItemSelectedResult()
    }

    private class ItemHolder(view: View) : RecyclerView.ViewHolder(view) {
        val thumbnail: ImageView = view.findViewById(R.id.search_item_header)
        val title: TextView = view.findViewById(R.id.search_item_title)
        val subtitle: TextView = view.findViewById(R.id.search_item_subtitle)
    }

    private class MessageHolder(view: View) : RecyclerView.ViewHolder(view)

    private val items = mutableListOf<Item>()

    /**
     * Called with Selected or NetworkError on each tap; while it is null, taps do nothing.
     */
    var onItemSelected: ((SearchItemSelectedResult) -> Unit)? = null

    /**
     * Setting the stage redraws the list even when the value is unchanged, because showsMessageRow
     * and the row type both read it.
     */
    var stage = Stage.IDLE
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Assigning the stage both marks the results as arrived and triggers the redraw, so no
     * separate notify call is needed here.
     */
    fun setData(results: List<Item?>) {
        items.clear()
        items.addAll(results.filterNotNull())
        stage = Stage.RESULTS
    }

    /**
     * The stage stays as it was: after clear during RESULTS, the tab shows the no-results row
     * rather than an empty list.
     */
    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    /**
     * Example: SEARCHING with no items gives one loading row; RESULTS with three items gives three
     * item rows and no message.
     */
    private val showsMessageRow get() = items.isEmpty() && stage != Stage.IDLE

    override fun getItemCount() = if (showsMessageRow) 1 else items.size

    /**
     * The layout id serves as the view type, so onCreateViewHolder can inflate it directly.
     */
    override fun getItemViewType(position: Int) = when {
        !showsMessageRow -> R.layout.search_item
        stage == Stage.SEARCHING -> R.layout.cell_loading
        else -> R.layout.search_no_results
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(viewType, parent, false)
        return if (viewType == R.layout.search_item) ItemHolder(view) else MessageHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Message rows (the loading and no-results layouts) have nothing to bind.
        if (holder !is ItemHolder) return
        val item = items[position]
        holder.title.text = item.name
        holder.subtitle.text = when (item) {
            is Video -> item.formattedDuration
            is Collection -> item.formattedCount
            else -> ""
        }
        holder.thumbnail.loadImage(item.thumbnail?.medium)
        // Connectivity is read when the row is tapped, not when it is bound.
        holder.itemView.setOnClickListener { view ->
            onItemSelected?.invoke(
                if (ConnectivityHelper.hasNetworkAccess) SearchItemSelectedResult.Selected(item, view)
                else SearchItemSelectedResult.NetworkError
            )
        }
    }
}
