/*
 * Adapts one row's items to cells. The row's Kind picks the cell layout and what each cell is
 * told, and the row's position, set by bindAdapterToRow, goes to every cell so that taps can be
 * traced back to the row.
 */
package tv.vhx.browse

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.extension.inflate

/** One row of the browse (or lists) screen: [collection] names it, [items] are its cells. */
class BrowseRowAdapter(
    val collection: Collection,
    val items: List<Item>,
    val kind: Kind,
    private val itemWidth: Int,
    private val onActionListener: BrowseAdapter.OnActionListener?
) : RecyclerView.Adapter<BrowseItemHolder>() {

    /** What the row shows, which decides its cells and where "view all" leads. */
    enum class Kind { FEATURED, COLLECTION, CONTINUE_WATCHING, MY_LIST, PURCHASE }

    /**
     * Stays -1 until bindAdapterToRow runs; cells bound before then carry -1.
     */
    var rowPosition = -1
        private set

    fun bindAdapterToRow(rowPosition: Int) {
        this.rowPosition = rowPosition
    }

    override fun getItemCount(): Int = items.size

    /**
     * viewType is not used: every cell of a row shares the row's kind, so one layout serves the
     * whole row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BrowseItemHolder {
        val isFeatured = kind == Kind.FEATURED
        val view = parent.inflate(if (isFeatured) R.layout.browse_featured_cell else R.layout.browse_cell)
        return BrowseItemHolder(view, isFeatured, onActionListener)
    }

    override fun onBindViewHolder(holder: BrowseItemHolder, position: Int) {
        holder.clear()
        // Only COLLECTION rows hand their collection to the cell, and the last flag is true only
        // for Continue Watching rows.
        holder.bind(items[position], rowPosition, collection.takeIf { kind == Kind.COLLECTION }, itemWidth, kind == Kind.CONTINUE_WATCHING)
    }

    override fun onViewRecycled(holder: BrowseItemHolder) = holder.clear()
}
