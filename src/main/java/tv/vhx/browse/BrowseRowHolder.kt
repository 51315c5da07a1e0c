/*
 * Binds one horizontal browse row to a BrowseRowAdapter and sets up its RecyclerView once, at
 * construction. The layout decides the variant: if it holds featured_collection_view, the row
 * snaps one item at a time; otherwise it gets device-based side padding and a prefetch count. A
 * featured bind also attaches a page indicator and sizes the row from the screen width. bind
 * stores the row position that the title's view-all click reports, so it must run before that
 * click means anything.
 */
package tv.vhx.browse

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import java.util.concurrent.TimeUnit

import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator

import tv.vhx.BaseHolder
import tv.vhx.R
import tv.vhx.util.Device

class BrowseRowHolder(itemView: View, private var onActionListener: BrowseAdapter.OnActionListener? = null): BaseHolder(itemView) {

    companion object {
        private const val INITIAL_PRE_FETCH_PHONE = 3
        private const val INITIAL_PRE_FETCH_TABLET = 4
    }

    /**
     * Tries the normal list id first and falls back to the featured one; isFeatured depends on
     * which of the two was found.
     */
    private val rowList: RecyclerView? =
            itemView.findViewById(R.id.browse_row_list) ?: itemView.findViewById(R.id.featured_collection_view)
    private val pageIndicator: ScrollingPagerIndicator? = itemView.findViewById(R.id.page_indicator)
    private val title: TextView? = itemView.findViewById(R.id.browse_list_cell_title)
    private val titleWrapper: View? = itemView.findViewById(R.id.browse_row_title_wrapper)

    /**
     * Stays -1 until bind is called, so a view-all click before binding reports -1.
     */
    private var rowPosition = -1
    val isFeatured: Boolean
        get() {
            return rowList != null && rowList.id == R.id.featured_collection_view
        }

    init {
        if (isFeatured) {
            initForFeaturedRow()
        } else {
            initForNormalRow(itemView.context)
        }

        // The click is wrapped in ThrottledOnClickListener with a 1000 ms interval and forwards
        // the current rowPosition, not the one at construction.
        titleWrapper?.setOnClickListener(ThrottledOnClickListener(titleWrapper, TimeUnit.SECONDS.toMillis(1)) {
            onActionListener?.onViewAllClick(rowPosition)
        })
    }

    private fun initForNormalRow(context: Context) {
        // set padding based on current device's dimension
        val resources = context.resources
        val padding = if (Device.type == Device.Type.TABLET) {
            resources.getDimensionPixelSize(R.dimen.tablet_browse_padding)
        } else {
            resources.getDimensionPixelSize(R.dimen.phone_browse_padding)
        }

        // browse items carry their own padding, so subtract it from the list's side padding
        val listPadding =
                padding - resources.getDimensionPixelSize(R.dimen.browse_item_padding)

        // The title gets the full padding while the list gets the reduced one; for example,
        // padding 24 and item padding 8 give the list 16, so the item content starts 24 in, level
        // with the title.
        titleWrapper?.setPadding(padding,
                titleWrapper.paddingTop,
                padding,
                titleWrapper.paddingBottom)

        rowList?.let{
            it.setHasFixedSize(true)
            it.setPadding(listPadding,
                    it.paddingTop,
                    listPadding,
                    it.paddingBottom)

            // The cast requires the list to already have a LinearLayoutManager; a missing or
            // different manager throws here.
            val layoutManager = it.layoutManager as LinearLayoutManager
            // Sets how many items the nested list prefetches when the row first scrolls into view.
            layoutManager.initialPrefetchItemCount =
                    if (Device.type == Device.Type.TABLET) INITIAL_PRE_FETCH_TABLET else INITIAL_PRE_FETCH_PHONE
        }
    }

    private fun initForFeaturedRow() {
        rowList?.let {
            it.setHasFixedSize(true)

            // Makes a fling settle on a single featured item, page by page.
            val snapHelper = PagerSnapHelper()
            snapHelper.attachToRecyclerView(it)
        }
    }

    private fun tabletCurrentWidth(resources: Resources): Int {
        // Landscape takes the larger screen side and portrait the smaller, giving the current
        // screen width.
        return if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Device.largerScreenDimension
        } else {
            Device.smallerScreenDimension
        }
    }

    private fun bindFeaturedRow(adapter: BrowseRowAdapter) {
        rowList?.let {
            it.adapter = adapter

            // Cache size equals the item count, so every featured page keeps its view instead of
            // being rebound while paging.
            it.setItemViewCacheSize(adapter.itemCount)
            pageIndicator?.attachToRecyclerView(it)
            val width: Float
            val weight: Float
            if (Device.type == Device.Type.PHONE) {
                width = Device.smallerScreenDimension.toFloat()
                weight = 1.1428572f
            } else {
                width = tabletCurrentWidth(it.resources).toFloat()
                weight = 2.6666667f
            }
            // Height is the width divided by the weight; for example, a phone width of 800 gives
            // about 700 before toInt truncates it.
            val height = (width / weight).toInt()

            it.layoutParams.height = height
            // The title wrapper takes the same height as the list.
            titleWrapper?.layoutParams?.height = height
        }
    }

    private fun bindRow(adapter: BrowseRowAdapter) {
        title?.text = adapter.collection.name

        // swapAdapter with false keeps the current item views and rebinds them, rather than
        // removing them first.
        rowList?.swapAdapter(adapter, false)
    }

    fun setRecycledViewPool(sharedViewPool: RecyclerView.RecycledViewPool) {
        // Passing one pool to several rows lets them reuse each other's item views.
        rowList?.setRecycledViewPool(sharedViewPool)
    }

    /**
     * useFeaturedLayout picks the bind path separately from isFeatured, which only governed setup
     * in init.
     */
    fun bind(adapter: BrowseRowAdapter, rowPosition: Int, useFeaturedLayout: Boolean = false) {
        this.rowPosition = rowPosition
        adapter.bindAdapterToRow(rowPosition)

        if (useFeaturedLayout) {
            bindFeaturedRow(adapter)
        } else {
            bindRow(adapter)
        }
    }
}
