package tv.vhx.tv.home.settings

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.Presenter

/** A leanback adapter of items of type T, all drawn by one presenter. */
class Adapter<T>(presenter: Presenter) : ArrayObjectAdapter(presenter) {

    /**
     * Appends after the items already there.
     */
    fun addAll(items: Collection<T>) = addAll(size(), items)
}
