/*
 * Fills a video's detail views through small actions, each holding the fragment it writes to and
 * each called with the Video to show. Title and thumbnail go to the fragment's own layout.
 * Subtitle, tags, description and cast go through the pager adapter's text(), which hides any text
 * that comes out empty.
 */
package tv.vhx.video

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import tv.vhx.R
import tv.vhx.api.models.video.Metadata
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.formattedDuration
import tv.vhx.api.models.video.parentName
import tv.vhx.util.imaging.ImageHelper

/** The video's title; its collection's name under it opens that collection. */
internal class SetupTitleAction(val fragment: VideoDetailFragment) : (Video) -> Unit {
    override fun invoke(video: Video) {
        fragment.view?.findViewById<TextView>(R.id.video_title)?.text = video.name
        // Without the parent title view, none of the lines below run.
        val parent = fragment.view?.findViewById<TextView>(R.id.video_parent_title) ?: return
        val collectionId = fragment.getParentCollectionId(video)
        parent.text = video.parentName
        // Hidden when the video's parentName is empty.
        parent.visibility = if (video.parentName.isEmpty()) View.GONE else View.VISIBLE
        // With no collection id the listener passed is null, so a tap does nothing.
        parent.setOnClickListener(collectionId?.let {
            SetupTitleClickListener(it, Metadata.CanonicalCollection(video.parentName, video.metadata?.contentType), this, video)
        })
    }
}

/** Season and episode, or the duration, under the title. */
internal class SetupSubtitleAction(private val fragment: VideoDetailFragment) : (Video) -> Unit {
    override fun invoke(video: Video) {
        val metadata = video.metadata
        // listOfNotNull drops any missing part. A video with no season or episode and a duration
        // of 90 seconds shows only its duration; a live stream, or a duration of 0, adds no
        // duration part.
        val parts = listOfNotNull(
            metadata?.seasonNumber?.let { fragment.getString(R.string.video_detail_season, it) },
            metadata?.episodeNumber?.let { fragment.getString(R.string.video_detail_episode, it) },
            video.formattedDuration.takeIf { !video.isLiveStream && video.duration.seconds > 0 }
        )
        fragment.videoPagerAdapter?.text(R.id.video_subtitle, parts.joinToString(" · "))
    }
}

internal class SetupTagsAction(private val fragment: VideoDetailFragment) : (Video) -> Unit {
    override fun invoke(video: Video) {
        // Tags without a name are dropped before joining.
        fragment.videoPagerAdapter?.text(R.id.video_tags, video.tags.orEmpty().mapNotNull { it.name }.joinToString(", "))
    }
}

internal class SetupDescriptionAction(private val fragment: VideoDetailFragment) : (Video) -> Unit {
    override fun invoke(video: Video) {
        fragment.videoPagerAdapter?.text(R.id.video_description, video.description)
    }
}

internal class SetupCastAndCrewAction(private val fragment: VideoDetailFragment) : (Video) -> Unit {
    override fun invoke(video: Video) {
        // A null or empty cast or crew list adds no line; when both are present they take two
        // lines.
        val lines = listOfNotNull(
            video.cast?.takeIf { it.isNotEmpty() }?.let { fragment.getString(R.string.video_detail_cast, it.joinToString(", ")) },
            video.crew?.takeIf { it.isNotEmpty() }?.let { fragment.getString(R.string.video_detail_crew, it.joinToString(", ")) }
        )
        fragment.videoPagerAdapter?.text(R.id.video_cast_and_crew, lines.joinToString("\n"))
    }
}

internal class SetupThumbnailAction(private val fragment: VideoDetailFragment) : (Video) -> Unit {
    override fun invoke(video: Video) {
        // Loads the large thumbnail into the view that hideVideoWrapper shows in place of the
        // player.
        ImageHelper.load(fragment.view?.findViewById<ImageView>(R.id.video_thumbnail), video.thumbnail?.large)
    }
}
