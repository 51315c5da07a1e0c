package tv.vhx.browse

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.extension.inflate

/** The rows of the browse (or lists) screen, the featured one in its own layout. */
class BrowseAdapter(val rows: List<BrowseRowAdapter>, private val onActionListener: OnActionListener) :
    RecyclerView.Adapter<BrowseRowHolder>() {

    /** What the user does in the rows. */
    interface OnActionListener {
        /** A cell was tapped ([fromWatchNowButton]: its watch-now button). */
        fun onItemClick(view: View, rowPosition: Int, itemPosition: Int, fromWatchNowButton: Boolean = false)

        /** The row's title ("view all") was tapped. */
        fun onViewAllClick(rowPosition: Int)

        /** The user tried what needs a subscription (My List). */
        fun onForbiddenAction()
    }

    /**
     * One pool shared by every non-featured row, so cells scrolled out of one row can be reused by
     * another.
     */
    private val sharedViewPool = RecyclerView.RecycledViewPool()

    override fun getItemCount(): Int = rows.size

    /**
     * The layout id doubles as the view type, so onCreateViewHolder inflates viewType directly.
     */
    override fun getItemViewType(position: Int): Int =
        if (rows[position].kind == BrowseRowAdapter.Kind.FEATURED) R.layout.browse_featured_row else R.layout.browse_row

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BrowseRowHolder =
        BrowseRowHolder(parent.inflate(viewType), onActionListener).also {
            // The featured row uses its own cell layout, so it keeps its own pool.
            if (!it.isFeatured) it.setRecycledViewPool(sharedViewPool)
        }

    override fun onBindViewHolder(holder: BrowseRowHolder, position: Int) {
        holder.bind(rows[position], position, holder.isFeatured)
    }
}
