/*
 * Gson models of the API's video JSON. Small getters flatten the nested "_links" objects into URLs
 * and turn these models into the player's core types: VHXVideoQuality serves as a VideoQuality,
 * VHXSubtitle converts to a Subtitle, and DrmInfo builds the licence callback.
 */
package com.valrebex.player.vhx.model

import com.google.android.exoplayer2.drm.HttpMediaDrmCallback
import com.google.android.exoplayer2.drm.MediaDrmCallback
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.gson.annotations.SerializedName
import com.valrebex.player.core.Subtitle
import com.valrebex.player.core.VideoQuality

// The parts of the API's video JSON that VHXVideoInfo reads.

class Thumbnail(val small: String? = null, val medium: String? = null, val large: String? = null)

/**
 * The API nests each URL as an object with an "href" field.
 */
class Link(val href: String? = null)

class Links(
    @SerializedName("tag") private val tagLink: Link? = null,
    @SerializedName("source") val source: Link? = null,
    @SerializedName("self") val self: Link? = null
) {
    /** The ad tag URL. */
    fun getTag(): String? = tagLink?.href
}

class DrmInfo(
    val merchant: String? = null,
    @SerializedName("asset_id") val assetId: String? = null,
    val widevine: Widevine? = null
) {
    class Widevine(@SerializedName("_links") val links: WidevineLinks? = null)
    class WidevineLinks(val license: Link? = null)

    var vhxId: Long = 0

    /**
     * Null if any step on the path widevine → _links → license → href is missing, and then
     * mediaDrmCallback is null too.
     */
    val licenseUrl: String? get() = widevine?.links?.license?.href

    /** Asks the Widevine licence of this video from its licence URL. */
    val mediaDrmCallback: MediaDrmCallback?
        get() = licenseUrl?.let { HttpMediaDrmCallback(it, DefaultHttpDataSource.Factory()) }
}

class Metadata(
    @SerializedName("series_name") val seriesName: String? = null,
    @SerializedName("movie_name") val movieName: String? = null,
    @SerializedName("playlist_name") val playlistName: String? = null,
    @SerializedName("custom_ad_link") val customAdLink: String? = null,
    @SerializedName("content_type") private val type: String? = null
) {
    /**
     * The first non-null of series, movie and playlist name, else an empty string; with no series
     * name and movie "A", it is "A".
     */
    val parentName: String get() = seriesName ?: movieName ?: playlistName ?: ""
    /**
     * Falls back to "video" when the JSON has no content_type.
     */
    val contentType: String get() = type ?: "video"
}

/**
 * Defaults to position 0 and not completed when the fields are absent.
 */
class VHXPlayState(val timecode: Long = 0, val completed: Boolean = false)

/** One file of a video (a format, codec and quality); a player quality choice. */
class VHXVideoQuality(
    val format: String? = null,
    val codec: String? = null,
    @SerializedName("quality") override val qualityName: String? = null,
    @SerializedName("_links") val links: Links? = null
) : VideoQuality {
    var vhxId: Long = 0
    /**
     * The file's URL comes from _links.source.href.
     */
    override val url: String? get() = links?.source?.href
}

class VHXSubtitle(
    val id: Long = 0,
    val label: String? = null,
    @SerializedName("srclang") val languageCode: String? = null,
    @SerializedName("_links") val links: SubtitleLinks? = null
) {
    /**
     * With neither a vtt nor an srt link, toSubtitle gives a Subtitle with a null url, which the
     * player leaves out when it builds its sources.
     */
    class SubtitleLinks(val vtt: Link? = null, val srt: Link? = null)

    /** The player's track: WebVTT when there is one, else SubRip. */
    fun toSubtitle(): Subtitle = links?.vtt?.href?.let { Subtitle(id, label, languageCode, it, "text/vtt") }
        ?: Subtitle(id, label, languageCode, links?.srt?.href, "application/x-subrip")
}
