/*
 * Holds what the player needs for one video: the quality choices and the chosen one, subtitles,
 * descriptive fields, the start position, a DRM callback and a live flag. A PlaybackInfo is built
 * only through its Builder, whose setters each return the builder for chaining. The second Builder
 * constructor starts from an existing info, so a caller can change a few fields and build a new
 * info.
 */
package com.valrebex.player.core

import com.google.android.exoplayer2.drm.MediaDrmCallback

/** One playable file choice of a video. */
interface VideoQuality {
    /**
     * VimeoVideoPlayer refuses to load an info whose chosen quality has a null url, throwing
     * IllegalArgumentException.
     */
    val url: String?
    val qualityName: String?
}

/** A text track of a video. */
class Subtitle(val id: Long, val label: String?, val languageCode: String?, val url: String?, val mimeType: String?)

/** What the player needs to play one video. */
class PlaybackInfo private constructor(builder: Builder) {
    /**
     * All fields are vals read from the builder once, in the constructor, so later builder calls
     * do not change an info already built.
     */
    val videoQualities: List<VideoQuality> = builder.videoQualities
    /**
     * Nothing here checks that the chosen quality is one of videoQualities.
     */
    val videoQuality: VideoQuality? = builder.videoQuality
    val videoId: Long = builder.videoId
    val subtitles: List<Subtitle> = builder.subtitles
    val videoTitle: String? = builder.videoTitle
    val videoDescription: String? = builder.videoDescription
    val videoThumbnail: String? = builder.videoThumbnail
    val videoDuration: Long = builder.videoDuration
    val adsUrl: String? = builder.adsUrl
    /**
     * Position in ms to start from; loadVideo ignores it for a live stream and starts at the
     * default position.
     */
    val initialTime: Long = builder.initialTime
    /**
     * When non-null, the player needs Widevine on the device or throws UnsupportedDrmException on
     * load.
     */
    val mediaDrmCallback: MediaDrmCallback? = builder.mediaDrmCallback
    val isLive: Boolean = builder.isLive

    class Builder(val videoQualities: List<VideoQuality>, val videoQuality: VideoQuality?) {
        /**
         * The private setters mean the fields change only through the chained setX methods;
         * defaults are 0, empty, null and false.
         */
        var videoId = 0L; private set
        var subtitles: List<Subtitle> = emptyList(); private set
        var videoTitle: String? = null; private set
        var videoDescription: String? = null; private set
        var videoThumbnail: String? = null; private set
        var videoDuration = 0L; private set
        var adsUrl: String? = null; private set
        var initialTime = 0L; private set
        var mediaDrmCallback: MediaDrmCallback? = null; private set
        var isLive = false; private set

        /** A builder holding everything of [info], to change some of it. */
        constructor(info: PlaybackInfo) : this(info.videoQualities, info.videoQuality) {
            // Copies every field, so calling build() at once yields an info with the same values.
            videoId = info.videoId
            subtitles = info.subtitles
            videoTitle = info.videoTitle
            videoDescription = info.videoDescription
            videoThumbnail = info.videoThumbnail
            videoDuration = info.videoDuration
            adsUrl = info.adsUrl
            initialTime = info.initialTime
            mediaDrmCallback = info.mediaDrmCallback
            isLive = info.isLive
        }

        fun setVideoId(id: Long) = apply { videoId = id }
        fun setSubtitles(list: List<Subtitle>) = apply { subtitles = list }
        fun setVideoTitle(title: String?) = apply { videoTitle = title }
        fun setVideoDescription(description: String?) = apply { videoDescription = description }
        fun setVideoThumbnail(url: String?) = apply { videoThumbnail = url }
        fun setVideoDuration(millis: Long) = apply { videoDuration = millis }
        fun setAdsUrl(url: String?) = apply { adsUrl = url }
        fun setInitialTime(millis: Long) = apply { initialTime = millis }
        fun setMediaDrmCallback(callback: MediaDrmCallback?) = apply { mediaDrmCallback = callback }
        /**
         * A null flag counts as not live.
         */
        fun setIsLive(live: Boolean?) = apply { isLive = live == true }
        /**
         * Each call makes a new info from the builder's current values.
         */
        fun build() = PlaybackInfo(this)
    }
}
