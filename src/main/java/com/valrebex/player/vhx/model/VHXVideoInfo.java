/*
 * Models one video's metadata as read from a JSON response via Gson, and turns it into a player
 * PlaybackInfo.Builder. Nested holder classes mirror the nested JSON objects, and the getters
 * flatten them and supply defaults when parts are absent. The file entries under "_embedded" are
 * lazily indexed into qualityMap, keyed by AdaptiveType name, and then into the ordered
 * qualityOptions list. The two cached collections are built on first use by getAdaptiveQuality or
 * getVideoQualities, and getPlaybackInfoBuilder reads both. DRM presence decides whether MP4 and
 * HLS files are offered.
 */
package com.valrebex.player.vhx.model;

import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.gson.annotations.SerializedName;
import com.valrebex.player.core.PlaybackInfo;
import com.valrebex.player.core.Subtitle;
import com.valrebex.player.core.VideoQuality;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class VHXVideoInfo {
    /**
     * These strings are matched against each file entry's format and codec, case-insensitively,
     * when building the quality map.
     */
    public static final String FORMAT_DASH = "mpd";
    public static final String FORMAT_HLS = "m3u8";
    public static final String FORMAT_HLS_4K = "m3u8_4k";
    public static final String FORMAT_MP4 = "mp4";
    public static final String CODEC_H264 = "h264";
    public static final String CODEC_H265 = "h265";

    @SerializedName("name")
    private String name;

    @SerializedName("description")
    private String description;

    @SerializedName("created_at")
    private Date createdAt;

    @SerializedName("updated_at")
    private Date updatedAt;

    @SerializedName("thumbnail")
    private Thumbnail thumbnail;

    /**
     * Besides identity in equals and hashCode, this id is copied onto the DRM info and every file
     * entry when they are read.
     */
    @SerializedName("id")
    private long vhxId;

    @SerializedName("title")
    private String title;

    @SerializedName("duration")
    private Duration duration;

    @SerializedName("files_count")
    private int filesCount;

    @SerializedName("_embedded")
    private Embedded embedded;

    @SerializedName("subtitles_count")
    private int subtitlesCount;

    @SerializedName("tracks")
    private Tracks tracks;

    @SerializedName("advertising")
    private Advertising advertising;

    @SerializedName("_links")
    private Links links;

    @SerializedName("is_free")
    private boolean isFree;

    @SerializedName("is_commenting_enabled")
    private boolean isCommentingEnabled;

    @SerializedName("drm")
    private DrmInfo drmInfo;

    /**
     * Boxed, so it stays null when the response omits "live_video"; isLiveStream returns that null
     * as is.
     */
    @SerializedName("live_video")
    private Boolean isLiveStream;

    @SerializedName("status")
    private String status;

    @SerializedName("live_status")
    private String liveStatus;

    @SerializedName("scheduled_at")
    private Date scheduledAt;

    @SerializedName("metadata")
    private Metadata metadata;

    VHXVideoInfo() {
    }

    public long getVhxId() {
        return vhxId;
    }

    public String getName() {
        // Falls back to the title when "name" is absent, and may still return null if both are
        // missing.
        return name == null ? title : name;
    }

    public String getDescription() {
        return description == null ? "" : description;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public Thumbnail getThumbnail() {
        return thumbnail;
    }

    public DrmInfo getDrmInfo() {
        // The id is stamped on every call, so the DRM info always carries this video's id before
        // it is used.
        if (drmInfo != null) {
            drmInfo.setVhxId(vhxId);
        }
        return drmInfo;
    }

    public boolean isDrmProtected() {
        return drmInfo != null;
    }

    public boolean isFree() {
        return isFree;
    }

    public long getDuration() {
        // A missing or non-positive duration gives Integer.MIN_VALUE as a "no duration" value;
        // otherwise seconds become milliseconds, e.g. 90 seconds gives 90000.
        long duration = Integer.MIN_VALUE;
        if (this.duration != null && this.duration.seconds > 0) {
            duration = TimeUnit.SECONDS.toMillis(this.duration.seconds);
        }
        return duration;
    }

    public VHXPlayState getPlayState() {
        return embedded != null ? embedded.playState : null;
    }

    public List<VHXVideoQuality> getAllVideoQualities() {
        // An absent list gives a new empty list; otherwise the stored list itself is returned
        // after each entry gets this video's id.
        if (embedded == null || embedded.qualities == null) {
            return new ArrayList<>();
        }
        for (VHXVideoQuality qualityOption : embedded.qualities) {
            qualityOption.setVhxId(vhxId);
        }
        return embedded.qualities;
    }

    public String getAdsUrl() {
        return advertising != null && advertising.links != null ? advertising.links.getTag() : null;
    }

    private List<VHXSubtitle> getVHXSubtitles() {
        return tracks != null && tracks.subtitles != null ? tracks.subtitles : new ArrayList<>();
    }

    public List<Subtitle> getSubtitles() {
        List<Subtitle> subtitles = new ArrayList<>();
        for (VHXSubtitle subtitle : getVHXSubtitles()) {
            subtitles.add(subtitle.toSubtitle());
        }
        return subtitles;
    }

    public Boolean isLiveStream() {
        return isLiveStream;
    }

    public Boolean isLiveOrPending() {
        // True only when "live_video" is explicitly true and the status is not ENDED; a missing or
        // unknown status parses as PENDING, so it still counts as live.
        return Boolean.TRUE.equals(isLiveStream) && (getLiveStatus() != LiveStatus.ENDED);
    }

    public Date getScheduledAt() {
        return scheduledAt;
    }

    public String getParentName() {
        // Absent metadata gives an empty parent name, no custom ad link, and a content type of
        // "video".
        return metadata != null ? metadata.getParentName() : "";
    }

    public String getCustomAdsUrl() {
        return metadata != null ? metadata.getCustomAdLink() : null;
    }

    public String getContentType() {
        return metadata != null ? metadata.getContentType() : "video";
    }

    public LiveStatus getLiveStatus() {
        return LiveStatus.fromString(liveStatus);
    }

    public enum AdaptiveType {
        HLS_H264(FORMAT_HLS, CODEC_H264),
        HLS_H265(FORMAT_HLS, CODEC_H265),
        HLS_4K_H264(FORMAT_HLS_4K, CODEC_H264),
        HLS_4K_H265(FORMAT_HLS_4K, CODEC_H265),
        DASH_H264(FORMAT_DASH, CODEC_H264),
        DASH_H265(FORMAT_DASH, CODEC_H265);
        String format;
        String codec;

        AdaptiveType(String format, String codec) {
            this.format = format;
            this.codec = codec;
        }

        // A missing codec is treated as H.264
        public static AdaptiveType find(String format, String codec) {
            // The format is lower-cased and the codec compared ignoring case, so ("MPD", "H264")
            // and ("mpd", null) both give DASH_H264. Any other pairing, such as ("mp4", "h264"),
            // gives null.
            if (codec == null || CODEC_H264.equalsIgnoreCase(codec)) {
                switch (format.toLowerCase()) {
                    case FORMAT_DASH:
                        return DASH_H264;
                    case FORMAT_HLS:
                        return HLS_H264;
                    case FORMAT_HLS_4K:
                        return HLS_4K_H264;
                }
            } else if (CODEC_H265.equalsIgnoreCase(codec)) {
                switch (format.toLowerCase()) {
                    case FORMAT_DASH:
                        return DASH_H265;
                    case FORMAT_HLS:
                        return HLS_H265;
                    case FORMAT_HLS_4K:
                        return HLS_4K_H265;
                }
            }
            return null;
        }
    }

    public enum LiveStatus {
        STARTED("started"), DISCONNECTED("disconnected"), ENDED("ended"), PENDING("pending");

        String name;

        LiveStatus(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Matching is exact and case-sensitive, so null, "Started" or any unlisted value all fall
         * through to PENDING.
         */
        public static LiveStatus fromString(String liveStatus) {
            for (LiveStatus status : values()) {
                if (status.name.equals(liveStatus))
                    return status;
            }
            return PENDING;
        }
    }

    private class Duration {
        @SerializedName("seconds")
        private long seconds;
    }

    private class Tracks {
        @SerializedName("subtitles")
        private List<VHXSubtitle> subtitles;
    }

    private class Embedded {
        @SerializedName("play_state")
        private VHXPlayState playState;

        @SerializedName("files")
        private List<VHXVideoQuality> qualities;
    }

    private class Advertising {
        @SerializedName("_links")
        private Links links;
    }

    /**
     * Keys are an AdaptiveType name for adaptive files, otherwise quality name plus codec. Entries
     * that produce the same key overwrite one another, and the last one wins.
     */
    private final HashMap<String, VHXVideoQuality> qualityMap = new HashMap<>();
    /**
     * Ordered list handed to the player: adaptive entry first, then progressive MP4 H.264 files.
     */
    private final ArrayList<VideoQuality> qualityOptions = new ArrayList<>();

    public VHXVideoQuality getAdaptiveQuality() {
        // DRM-protected videos default to DASH H.264, others to HLS H.264; the result is null when
        // that file is missing.
        return getAdaptiveQuality(isDrmProtected() ? AdaptiveType.DASH_H264 : AdaptiveType.HLS_H264);
    }

    public VHXVideoQuality getAdaptiveQuality(AdaptiveType type) {
        // Builds both caches on first use; an empty map means no lookup has run yet, or the video
        // has no files.
        if (qualityMap.isEmpty()) {
            updateVideoQualityOptions();
        }
        return qualityMap.get(type.name());
    }

    private void updateVideoQualityOptions() {
        List<VHXVideoQuality> qualityList = getAllVideoQualities();
        qualityMap.clear();
        for (VHXVideoQuality quality : qualityList) {
            AdaptiveType type = AdaptiveType.find(quality.getFormat(), quality.getCodec());
            if (type != null) {
                qualityMap.put(type.name(), quality);
            } else {
                // Example: an MP4 file with quality name "720p" and codec "h264" is stored under
                // "720ph264".
                qualityMap.put(quality.getQualityName() + quality.getCodec(), quality);
            }
        }
        qualityOptions.clear();
        // DASH H.264 is always offered first when present, whether or not the video is
        // DRM-protected.
        if (qualityMap.containsKey(AdaptiveType.DASH_H264.name())) {
            qualityOptions.add(qualityMap.get(AdaptiveType.DASH_H264.name()));
        }
        // DRM-protected videos stop here, so they are offered at most the DASH H.264 entry.
        if (!qualityMap.isEmpty() && !isDrmProtected()) {
            // HLS H.264 comes first when there is no DASH H.264 file and the video has one.
            if (qualityOptions.isEmpty() && qualityMap.containsKey(AdaptiveType.HLS_H264.name())) {
                qualityOptions.add(qualityMap.get(AdaptiveType.HLS_H264.name()));
            }
            // HashMap iteration has no fixed order, so the order of the MP4 entries after the
            // first option is not predictable.
            for (String key : qualityMap.keySet()) {
                VHXVideoQuality quality = qualityMap.get(key);
                if (quality != null && CODEC_H264.equalsIgnoreCase(quality.getCodec()) && FORMAT_MP4.equalsIgnoreCase(quality.getFormat())) {
                    qualityOptions.add(quality);
                }
            }
        }
    }

    public List<VideoQuality> getVideoQualities() {
        // The list is rebuilt whenever it is empty, so a video with no usable option re-runs the
        // build on every call.
        if (qualityOptions.isEmpty()) {
            updateVideoQualityOptions();
        }
        return qualityOptions;
    }

    public PlaybackInfo.Builder getPlaybackInfoBuilder() {
        VHXVideoQuality dashInfo = getAdaptiveQuality(AdaptiveType.DASH_H264);
        // Prefers DASH H.264 and falls back to HLS H.264, whatever the DRM state; the selected
        // quality is null when neither exists.
        return getPlaybackInfoBuilder(getVideoQualities(), dashInfo == null ? getAdaptiveQuality(AdaptiveType.HLS_H264) : dashInfo);
    }

    public PlaybackInfo.Builder getPlaybackInfoBuilder(VHXVideoQuality videoQuality) {
        return getPlaybackInfoBuilder(getVideoQualities(), videoQuality);
    }

    public PlaybackInfo.Builder getPlaybackInfoBuilder(List<VideoQuality> videoQualities, VideoQuality videoQuality) {
        VHXPlayState playState = getPlayState();
        // Resumes from the saved timecode when a play state is present, otherwise from the start.
        long initialPlaybackPosition = playState != null ? playState.getTimecode() : 0;

        MediaDrmCallback drmCallback = null;
        // The callback comes from the DRM info only when the video has one; a null callback means
        // unprotected playback.
        if (getDrmInfo() != null) {
            drmCallback = getDrmInfo().getMediaDrmCallback();
        }

        // A response that lacks the thumbnail gives no thumbnail URL.
        return new PlaybackInfo.Builder(videoQualities, videoQuality)
                .setVideoId(getVhxId())
                .setSubtitles(getSubtitles())
                .setVideoTitle(getName())
                .setVideoDescription(getDescription())
                .setVideoThumbnail(getThumbnail() != null ? getThumbnail().getLarge() : null)
                .setVideoDuration(getDuration())
                .setAdsUrl(getAdsUrl())
                .setInitialTime(initialPlaybackPosition)
                .setMediaDrmCallback(drmCallback)
                .setIsLive(isLiveOrPending());
    }

    @Override
    public boolean equals(Object o) {
        // Two infos with the same vhxId are equal, and hashCode matches.
        if (o instanceof VHXVideoInfo && vhxId == ((VHXVideoInfo) o).getVhxId()) {
            return true;
        }
        // Different ids fall back to Object identity.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // Hashes only vhxId, so two infos that are equal because their ids match also share a
        // hash.
        return Long.hashCode(vhxId);
    }
}
