package tv.vhx.home

import io.reactivex.functions.Function
import tv.vhx.api.models.collection.Collection
import tv.vhx.collection.CollectionFragment

/**
 * Ignores the loaded collection and builds the fragment from the id; the load only acts as a gate.
 */
class CollectionFragmentMapper(private val collectionId: Long) : Function<Collection, CollectionFragment> {
    override fun apply(collection: Collection): CollectionFragment {
        return CollectionFragment.newInstance(collectionId)
    }
}
