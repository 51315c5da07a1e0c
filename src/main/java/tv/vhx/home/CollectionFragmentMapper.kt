package tv.vhx.home

import io.reactivex.functions.Function
import tv.vhx.api.models.collection.Collection
import tv.vhx.collection.CollectionFragment

/**
 * Builds the fragment from the loaded collection, whose type decides the category layout.
 */
class CollectionFragmentMapper(private val collectionId: Long) : Function<Collection, CollectionFragment> {
    override fun apply(collection: Collection): CollectionFragment {
        return CollectionFragment.newInstance(collection)
    }
}
