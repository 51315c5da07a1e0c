/*
 * Maps a loaded collection to its fragment and adds the video id to the fragment's arguments so
 * that video can be opened inside the collection.
 */
package tv.vhx.home

import io.reactivex.functions.Function
import tv.vhx.api.models.collection.Collection
import tv.vhx.collection.CollectionFragment

class CollectionAndVideoFragmentMapper(private val collectionId: Long, private val videoId: Long) : Function<Collection, CollectionFragment> {
    override fun apply(collection: Collection): CollectionFragment {
        // If newInstance sets no arguments bundle, the safe call skips this and no video id is
        // added.
        return CollectionFragment.newInstance(collection).apply { arguments?.putLong(CollectionFragment.VIDEO_ID_EXTRA, videoId) }
    }
}
