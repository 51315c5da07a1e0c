package tv.vhx.tv.utils

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.Presenter

/** An ArrayObjectAdapter whose items are all of type T. */
class TypedArrayAdapter<T>(presenter: Presenter) : ArrayObjectAdapter(presenter) {

    /**
     * Read-only. unmodifiableList is cast to T unchecked, so only T items may be added.
     */
    val items: List<T> get() = unmodifiableList()
}
