/*
 * Maps any Throwable to a default-constructed ItemListPage, discarding the error itself.
 */
package tv.vhx.search

import io.reactivex.functions.Function
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.item.Item

internal object ZippedSearchErrorFallback : Function<Throwable, ItemListPage<Item>> {
    override fun apply(t: Throwable): ItemListPage<Item> {
        return ItemListPage()
    }
}
