/*
 * Closed set of actions a collection screen can report: picking an item (with optional parent id,
 * view and fullscreen flag), playing a trailer, needing permission, or a network error.
 */
package tv.vhx.ui.collections

import android.view.View
import tv.vhx.api.models.item.Item

sealed class CollectionActionType {
    class SelectedItem(
            val item: Item,
            val parentId: Long? = null,
            val view: View? = null,
            val onFullscreen: Boolean = false
    ) : CollectionActionType()

    class WatchTrailer(val trailerId: Long) : CollectionActionType()
    object PermissionRequired : CollectionActionType()
    object NetworkError : CollectionActionType()
}
