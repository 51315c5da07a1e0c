/*
 * Maps a loaded video to a detail fragment built from the video id given to the constructor, with
 * null and true as its other arguments.
 */
package tv.vhx.home

import io.reactivex.functions.Function
import tv.vhx.api.models.video.Video
import tv.vhx.video.VideoDetailFragment

class VideoDetailFragmentMapper(private val videoId: Long) : Function<Video, VideoDetailFragment> {
    override fun apply(t: Video): VideoDetailFragment {
        return VideoDetailFragment.newInstance(videoId, null, true)
    }
}
