/*
 * Keeps a paginated RecyclerView adapter's items sorted by a chosen index and remembers their load
 * order so the default sort can bring it back. When the item list updates, the listener registered
 * in init clears the remembered order and re-sorts without notifying, using the current index.
 * sortBy rebuilds the id-to-position map from the list as it stands before it sorts. Index 1 sorts
 * by name ascending and index 2 by name descending, both ignoring case. Index 3 sorts by
 * updatedAt, and any other index sorts by the remembered position.
 */
package tv.vhx.util.adapters.pagination

import android.util.LongSparseArray
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.getNameOrEmpty
import tv.vhx.api.models.video.Video

abstract class VHXSortedPaginatedAdapter<X : Item, T : RecyclerView.ViewHolder> : PaginatedAdapter<X, T>() {

    init {
        this.addOnItemsUpdatedListener {
            // Reset Positions
            defaultPositionMap = null
            sortBy(shouldNotifyDataSetChanges = false)
        }
    }

    var sortIndex: Int = 0
        private set
    /**
     * Maps each item id to its position when the map was built; null means the next sortBy
     * rebuilds it from the current order.
     */
    var defaultPositionMap: LongSparseArray<Int>? = null

    // Sort Comparators
    private val defaultComparator = Comparator<Item> { item1, item2 ->
        val defaultMap = defaultPositionMap
        if (defaultMap != null) {
            // Ids not in the map count as position 0; for example, stored positions 3 and 1 give 3
            // - 1 = 2, which places the first item after the second.
            val position = defaultMap.get(item1.id, 0)
            val comparePosition = defaultMap.get(item2.id, 0)
            position - comparePosition
        } else {
            0
        }
    }

    val releaseDateComparator = Comparator<Item> { item1, item2 ->
        val result = item1.createdAt.compareTo(item2.createdAt)
        if (result == 0) {
            item1.createdAt.compareTo(item2.createdAt)
        } else {
            result
        }
    }

    private val continueWatchingComparator = Comparator<Item> { item1, item2 ->
        val result = item1.updatedAt.compareTo(item2.updatedAt)
        if (result == 0) {
            item1.updatedAt.compareTo(item2.updatedAt)
        } else {
            result
        }
    }

    private val alphabeticalAscComparator = Comparator<Item>{ item1, item2 ->
        val name1 = getNameOrEmpty(item1)
        val name2 = getNameOrEmpty(item2)
        name1.compareTo(name2, ignoreCase = true)
    }

    private val alphabeticalDescComparator = Comparator<Item>{ item1, item2 ->
        val name1 = getNameOrEmpty(item1)
        val name2 = getNameOrEmpty(item2)
        name2.compareTo(name1, ignoreCase = true)
    }

    /**
     * Collections come before videos, and a collection with more videos comes first; counts 5 and
     * 8 give 8 - 5 = 3, so the second sorts ahead, while equal counts fall back to
     * case-insensitive name order.
     */
    val mostVideosComparator = Comparator<Item> { item1, item2 ->
        if (item1 is Collection && item2 is Collection) {
            val videosCountDiff = item2.videosCount.minus(item1.videosCount)
            if (videosCountDiff == 0) {
                item1.name.orEmpty().compareTo(item2.name.orEmpty(), ignoreCase = true)
            } else {
                videosCountDiff
            }
        } else if (item1 is Collection && item2 is Video) {
            -1
        } else if (item1 is Video && item2 is Collection) {
            1
        } else {
            val name1 = getNameOrEmpty(item1)
            val name2 = getNameOrEmpty(item2)
            name1.compareTo(name2, ignoreCase = true)
        }
    }

    fun sortBy(index: Int = sortIndex, shouldNotifyDataSetChanges: Boolean = true) {
        // Populate position map if it is not set
        if (defaultPositionMap == null) {
            val newMap = LongSparseArray<Int>(items.size)
            items.forEachIndexed { position, item ->
                newMap.put(item.id, position)
            }
            defaultPositionMap = newMap
        }

        // Stored before sorting so the update listener re-applies this same index when new pages
        // arrive.
        sortIndex = index

        val comparator = when (index) {
            1 -> alphabeticalAscComparator
            2 -> alphabeticalDescComparator
            3 -> continueWatchingComparator
            else -> defaultComparator
        }

        items.sortWith(comparator)
        if (shouldNotifyDataSetChanges) {
            notifyDataSetChanged()
        }
    }
}
