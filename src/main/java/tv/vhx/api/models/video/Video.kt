/*
 * Describes a video twice over: as the API's JSON gives it, with SerializedName naming the keys,
 * and as Room caches it in the videos table, with the embedded value classes spread into its
 * columns. Fields marked @Ignore live only in memory and keep their defaults when a video is read
 * back from the table. Metadata's two subclasses turn catalogue names into a content type and a
 * parent name.
 */
package tv.vhx.api.models.video

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.AdditionalImages
import tv.vhx.api.models.DateTypeConverter
import tv.vhx.api.models.Link
import tv.vhx.api.models.LinkTypeConverter
import tv.vhx.api.models.Thumbnail
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.api.models.video.subtitle.Subtitle
import tv.vhx.api.client.local.VideoFileEntity
import java.util.Date

/** A video, cached in table videos. */
@Entity(tableName = "videos")
@TypeConverters(DateTypeConverter::class, LinkTypeConverter::class)
class Video : Item {
    /**
     * Room does not generate this id, so rows are keyed by the server's id.
     */
    @PrimaryKey override var id: Long = 0
    override var name: String? = null
    override var description: String? = null
    @SerializedName("created_at") override var createdAt: Date = Date()
    @SerializedName("updated_at") override var updatedAt: Date = Date()
    var title: String? = null
    var status: String? = null
    var uri: String? = null
    @SerializedName("is_drm_enabled") var isDrmEnabled: Boolean = false
    @SerializedName("is_free") var isFree: Boolean = false
    @SerializedName("short_description") var shortDescription: String? = null
    @SerializedName("is_commenting_enabled") var isCommentingEnabled: Boolean = false
    /**
     * Video.getLiveInfo returns null unless this is true; when it is true, getLiveInfo reads
     * liveStatus and scheduledAt.
     */
    @SerializedName("live_video") var isLiveStream: Boolean = false
    @SerializedName("live_status") var liveStatus: String? = null
    @SerializedName("scheduled_at") var scheduledAt: Date? = null
    @Embedded override var thumbnail: Thumbnail? = null
    /**
     * Room prepends the prefix with no separator, so VideoLinks.comments is stored in the column
     * video_linkscomments.
     */
    @SerializedName("_links") @Embedded(prefix = "video_links") var links: VideoLinks? = null
    /**
     * Starts as an empty Duration (0 seconds, no text), so a video whose JSON lacks the key still
     * has one.
     */
    @Embedded var duration: Duration = Duration()
    @SerializedName("drm") @Embedded var drmInfo: DrmInfo? = null
    /**
     * With the metadata_ prefix, General.seasonName is stored in the column metadata_seasonName.
     */
    @Embedded(prefix = "metadata_") var metadata: Metadata.General? = null
    @SerializedName("additional_images") @Embedded override var additionalImages: AdditionalImages? = null
    @Ignore var tracks: VideoTracks = VideoTracks()
    @Ignore @SerializedName("_embedded") var videoEmbedded: VideoEmbedded? = null
    @Ignore var playState: PlayState = PlayState()
    @Ignore var tags: List<Metadata.CanonicalCollection>? = null
    @Ignore var cast: List<String>? = null
    @Ignore var crew: List<String>? = null
    /** The collection this video is played from as an up-next item (not from JSON). */
    @Ignore @Transient var upNextCollection: Collection? = null
}

data class VideoLinks(
    var comments: Link? = null,
    var files: Link? = null,
    var self: Link? = null,
    var site: Link? = null,
    @SerializedName("video_page") var videoPage: Link? = null,
    var advertising: Link? = null
)

class VideoEmbedded(
    var subtitles: List<Subtitle> = emptyList(),
    var files: List<VideoFileEntity> = emptyList(),
    @SerializedName("play_state") var playState: PlayState? = null
)

class VideoTracks(var subtitles: List<Subtitle> = emptyList())

data class Duration(var seconds: Long = 0, var formatted: String? = null)

/** A DRM-protected video's license details; its Widevine license link is the column href. */
data class DrmInfo(
    var merchant: String? = null,
    @Embedded var widevine: Widevine? = null,
    @SerializedName("asset_id") var assetId: String? = null
)

data class Widevine(@SerializedName("_links") @Embedded var links: WidevineLinks? = null)

data class WidevineLinks(@SerializedName("license") @Embedded var license: Link? = null)

/** Where a video sits in the catalogue. */
abstract class Metadata {
    abstract val contentType: String
    abstract val parentName: String

    /** A video's series, season, episode, playlist or movie names. */
    data class General(
        @SerializedName("season_name") var seasonName: String? = null,
        @SerializedName("series_name") var seriesName: String? = null,
        @SerializedName("season_number") var seasonNumber: String? = null,
        @SerializedName("episode_number") var episodeNumber: String? = null,
        @SerializedName("playlist_name") var playlistName: String? = null,
        @SerializedName("movie_name") var movieName: String? = null
    ) : Metadata() {
        /**
         * seriesName is checked first, so a video with both a series name and a movie name is an
         * episode. A video with neither is a plain video.
         */
        override val contentType: String
            get() = when {
                !seriesName.isNullOrEmpty() -> "episode"
                !movieName.isNullOrEmpty() -> "movie"
                else -> "video"
            }
        /**
         * This skips only null names. An empty seriesName therefore gives "" even when movieName
         * is set, while contentType would then say movie.
         */
        override val parentName: String
            get() = seriesName ?: movieName ?: playlistName ?: ""
    }

    /** A collection's tag naming the collection it canonically belongs to. */
    data class CanonicalCollection(var name: String? = null, var type: String? = null) : Metadata() {
        /**
         * A tag without a type counts as a collection, and a null name becomes "".
         */
        override val contentType: String get() = type ?: "collection"
        override val parentName: String get() = name ?: ""
    }
}
