/*
 * RxJava BiFunction that puts two ItemListPage results into a Pair, first and second, unchanged,
 * so two page streams can be combined with zip.
 */
package tv.vhx.search

import io.reactivex.functions.BiFunction
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.item.Item

internal object ZippedSearchZipFunction : BiFunction<ItemListPage<Item>, ItemListPage<Item>, Pair<ItemListPage<Item>, ItemListPage<Item>>> {
    override fun apply(t1: ItemListPage<Item>, t2: ItemListPage<Item>): Pair<ItemListPage<Item>, ItemListPage<Item>> {
        return Pair(t1, t2)
    }
}
