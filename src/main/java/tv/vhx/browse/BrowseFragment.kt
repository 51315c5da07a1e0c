/*
 * Builds the Browse tab's rows. It pages through the brand's collections, then loads the signed-in
 * user's Continue Watching and My List alongside the first page of items of each collection, and
 * joins them into one list. Rows with no items are dropped.
 */
package tv.vhx.browse

import io.reactivex.Single
import io.reactivex.rxkotlin.Singles
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.branded.brandedProductApiClient
import tv.vhx.home.HomeTabBarFragment
import tv.vhx.util.Branded

/**
 * The Browse tab: the brand's featured collections first, then (signed in) Continue Watching and
 * My List, then a row of each collection's first items.
 */
class BrowseFragment : BrowseRowsFragment() {

    override val titleText: String get() = Branded.name

    override fun loadRows(itemWidth: Int): Single<List<BrowseRowAdapter>> {
        // Looked up once per load; the zip below reads these titles by index, 0 to 2.
        val titles = listOf(R.string.browse_featured_title, R.string.browse_continue_watching_title, R.string.browse_my_list_title).map(::getString)
        return collections().flatMap { collections ->
            val personal = if (VHXApplication.preferences.isLoggedIn) {
                Singles.zip(continueWatching(collections), myList())
            } else {
                Single.just(emptyList<Item>() to emptyList<Item>())
            }
            // concat subscribes to one collection's request at a time and in order, so the rows
            // keep the collections' order. firstOrError takes only the first page, and a failure
            // in any one request fails the whole load.
            val collectionRows = Single.concat(collections.map { collection ->
                VimeoOTTApiClient.brandedProductApiClient.collection(collection.id).items().firstOrError()
                    .map { page -> listOfNotNull(row(collection, page.items, itemWidth)) }
            }).toList()
            Singles.zip(personal, collectionRows) { (watching, myList), rows ->
                listOfNotNull(
                    row(titles[0], collections.filter { it.featured }, BrowseRowAdapter.Kind.FEATURED, itemWidth, this),
                    row(titles[1], watching, BrowseRowAdapter.Kind.CONTINUE_WATCHING, itemWidth, this),
                    row(titles[2], myList, BrowseRowAdapter.Kind.MY_LIST, itemWidth, this)
                ) + rows.flatten()
            }
        }
    }

    private fun row(collection: Collection, items: List<Item>, itemWidth: Int) =
        items.takeIf { it.isNotEmpty() }?.let { BrowseRowAdapter(collection, it, BrowseRowAdapter.Kind.COLLECTION, itemWidth, this) }

    /**
     * Featured rows lead nowhere, and Continue Watching and My List open the Lists tab. Collection
     * rows never reach this method.
     */
    override fun onViewAllClick(row: BrowseRowAdapter) {
        if (row.kind != BrowseRowAdapter.Kind.FEATURED) homeActivity?.selectTab(HomeTabBarFragment.HomeTabBarItem.LISTS)
    }
}
