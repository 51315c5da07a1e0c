package tv.vhx.video

import android.view.View
import tv.vhx.api.models.video.Metadata
import tv.vhx.api.models.video.Video
import tv.vhx.collection.CollectionFragment

/**
 * Click handler that opens a collection screen for the given collection, the video's canonical
 * collection.
 */
internal class SetupTitleClickListener(
    val collectionId: Long,
    val canonicalCollection: Metadata.CanonicalCollection,
    val action: SetupTitleAction,
    val video: Video,
) : View.OnClickListener {
    override fun onClick(v: View) {
        val collectionFragment = CollectionFragment.newInstance(
            collectionId = collectionId,
        )
        // The collection id string is the navigation tag; nothing happens if the fragment is
        // detached from its home activity.
        action.fragment.homeActivity?.navigateToFragment(collectionFragment, collectionId.toString())
    }
}
