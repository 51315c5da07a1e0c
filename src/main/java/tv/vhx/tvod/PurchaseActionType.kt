/*
 * Describes events from the purchase screen: a chosen item with its list and position, a
 * start-watching request, or a network error.
 */
package tv.vhx.tvod

import android.view.View
import tv.vhx.api.models.item.Item

sealed class PurchaseActionType {

    class SelectedItem(val view: View?, val position: Int, val elements: List<Item>) : PurchaseActionType() {
        fun getItem() : Item? {
            return elements.getOrNull(position)
        }
    }

    object StartWatching : PurchaseActionType()
    object NetworkError : PurchaseActionType()

}
