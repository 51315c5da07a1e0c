package com.valrebex.player.core

import android.content.Context
import android.media.MediaDrm
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.SurfaceView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.drm.DefaultDrmSessionManager
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.LoadEventInfo
import com.google.android.exoplayer2.source.MediaLoadData
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.SingleSampleMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.MimeTypes
import java.io.IOException
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Plays a [PlaybackInfo] with ExoPlayer: the chosen quality's file, its subtitles as side-loaded
 * text tracks, Widevine through the info's licence callback. Tells its [VimeoVideoPlayerListener]s
 * what happens and its [analyticsListener] the playback events as maps with "name", "video_id",
 * "position" (ms) and "timestamp" (s since the epoch).
 */
open class VimeoVideoPlayer(val context: Context) {

    private val trackSelector = DefaultTrackSelector(context)
    val exoPlayer: SimpleExoPlayer = SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build()
    private val dataSourceFactory = DefaultDataSourceFactory(context)
    /**
     * Copy-on-write lets a listener add or remove listeners while events go out, without a
     * ConcurrentModificationException. Each listener is held once.
     */
    private val listeners = CopyOnWriteArraySet<VimeoVideoPlayerListener>()
    private val handler = Handler(Looper.getMainLooper())

    var analyticsListener: VimeoAnalyticsListener? = null
    /** Receives the cues of the selected text track. */
    var onCues: ((List<Cue>) -> Unit)? = null

    var playbackInfo: PlaybackInfo? = null
        private set
    var textTracks: List<TextTrack> = emptyList()
        private set
    private var selectedTrack: String? = null
    var isFullscreen = false
        private set
    /**
     * Listeners hear only real changes; setting the same value tells nobody.
     */
    var isCasting = false
        set(value) {
            if (field != value) {
                field = value
                listeners.forEach { it.onCastStateChanged(value) }
            }
        }

    private var started = false
    private var paused = false
    private var buffering = false
    private var loaded = false
    private var loadedGroups: TrackGroupArray? = null

    val currentTimecode: Long get() = exoPlayer.currentPosition
    val duration: Long get() = exoPlayer.duration
    val isPlaying: Boolean get() = exoPlayer.isPlaying

    /** The id of the shown text track, null for none; set to show another one. */
    var selectedTextTrackId: String?
        get() = selectedTrack
        set(value) {
            selectedTrack = value
            applyTextTrack()
        }

    /**
     * Reposts itself every second while playing and stops on its own once playing stops.
     * onIsPlayingChanged starts it again.
     */
    private val progress = object : Runnable {
        override fun run() {
            if (exoPlayer.isPlaying) {
                listeners.forEach { it.onVideoPlayerProgress(currentTimecode) }
                handler.postDelayed(this, PROGRESS_INTERVAL)
            }
        }
    }

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            when (state) {
                // ExoPlayer can report buffering repeatedly. The flag makes the listeners hear it
                // once until READY.
                Player.STATE_BUFFERING -> if (!buffering) {
                    buffering = true
                    listeners.forEach { it.onVideoPlayerStartedBuffering() }
                }
                Player.STATE_READY -> {
                    // Loaded is told once per video, at its first READY. loadVideo clears the
                    // flag.
                    if (!loaded) {
                        loaded = true
                        listeners.forEach { it.onVideoLoaded() }
                    }
                    if (buffering) {
                        buffering = false
                        listeners.forEach { it.onVideoPlayerFinishedBuffering() }
                    }
                }
                Player.STATE_ENDED -> {
                    // Sent before the listeners are told: one of them may load the next video, and
                    // the event would then carry that video's id and position.
                    sendAnalytics("finish")
                    listeners.forEach { it.onVideoPlayerFinished() }
                }
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                // Removed before posting, so a quick stop and start never leaves two tick chains
                // running.
                handler.removeCallbacks(progress)
                handler.post(progress)
                if (!started) {
                    started = true
                    sendAnalytics("start")
                    listeners.forEach { it.onVideoPlayerStarted() }
                } else if (paused) {
                    // Only a told pause is resumed: playing again after buffering (a seek, a stall)
                    // is no resume, or the live stream manager's seek on resume would loop.
                    paused = false
                    sendAnalytics("resume")
                    listeners.forEach { it.onVideoPlayerResumed() }
                }
            } else if (exoPlayer.playbackState == Player.STATE_READY) {
                paused = true
                sendAnalytics("pause")
                listeners.forEach { it.onVideoPlayerPaused() }
            }
        }

        override fun onPlayerError(error: ExoPlaybackException) {
            // A source error is told as the loader's own exception (an HTTP status error keeps its
            // code and address), the others as they come.
            val exception = if (error.type == ExoPlaybackException.TYPE_SOURCE) error.sourceException else error
            dispatchError(exception)
        }

        override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {
            // Only a new set of tracks is news; a changed selection of the same ones is not.
            if (trackGroups == loadedGroups) return
            loadedGroups = trackGroups
            textTracks = findTextTracks()
            applyTextTrack()
            listeners.forEach { it.onTracksLoaded() }
        }

        override fun onCues(cues: MutableList<Cue>) {
            onCues?.invoke(cues)
        }
    }

    /**
     * ExoPlayer keeps retrying a side-loaded subtitle it can't load, and plays on without it: its
     * first failure is told to the listeners as an error, so that the video can go on without it.
     */
    private var subtitleErrorReported = false
    private val subtitleErrors = object : AnalyticsListener {
        override fun onLoadError(
            eventTime: AnalyticsListener.EventTime, loadEventInfo: LoadEventInfo, mediaLoadData: MediaLoadData,
            error: IOException, wasCanceled: Boolean
        ) {
            // Only text loads are taken, since video load errors reach onPlayerError. The flag is
            // cleared by loadVideo, so each video reports one subtitle error at most.
            if (MimeTypes.isText(mediaLoadData.trackFormat?.sampleMimeType) && !subtitleErrorReported) {
                subtitleErrorReported = true
                dispatchError(error)
            }
        }
    }

    init {
        exoPlayer.addListener(playerListener)
        exoPlayer.addAnalyticsListener(subtitleErrors)
    }

    fun addVideoPlayerListener(listener: VimeoVideoPlayerListener) {
        listeners.add(listener)
    }

    fun removeVideoPlayerListener(listener: VimeoVideoPlayerListener) {
        listeners.remove(listener)
    }

    fun setVideoSurfaceView(surfaceView: SurfaceView?) = exoPlayer.setVideoSurfaceView(surfaceView)

    /**
     * Prepares [info] for playback from its initial time; playback starts with [startPlayback].
     * Throws [UnsupportedDrmException] when the info needs Widevine and the device has none.
     */
    open fun loadVideo(info: PlaybackInfo) {
        // Built first: it may throw, and the player is then left as it was, with the previous
        // video's state intact.
        val source = createMediaSource(info)
        playbackInfo = info
        started = false
        paused = false
        loaded = false
        buffering = false
        textTracks = emptyList()
        loadedGroups = null
        subtitleErrorReported = false
        listeners.forEach { it.onLoadingVideo() }
        // C.TIME_UNSET makes a live stream start at its default position, the live edge.
        exoPlayer.setMediaSource(source, if (info.isLive) C.TIME_UNSET else info.initialTime)
        exoPlayer.prepare()
    }

    /**
     * Loads [info] in place of what plays, going on playing if it was. Called from another thread
     * (the live stream manager's polling), it runs on the player's looper, as ExoPlayer requires.
     */
    fun updateVideo(info: PlaybackInfo) {
        // Any thread but the player's own re-posts the call there and returns at once, so the load
        // happens later.
        if (Looper.myLooper() != exoPlayer.applicationLooper) {
            Handler(exoPlayer.applicationLooper).post { updateVideo(info) }
            return
        }
        // Playing stays as it was across the reload.
        val play = exoPlayer.playWhenReady
        loadVideo(info)
        exoPlayer.playWhenReady = play
    }

    fun startPlayback() {
        exoPlayer.playWhenReady = true
    }

    fun pause() {
        exoPlayer.playWhenReady = false
    }

    fun seekTo(timecode: Long) {
        exoPlayer.seekTo(timecode)
        // Listeners get the asked position, not where ExoPlayer ends up.
        listeners.forEach { it.onVideoPlayerSeeked(timecode) }
    }

    /** To the live edge of a live stream, the start of anything else. */
    fun seekToDefaultPosition() = exoPlayer.seekToDefaultPosition()

    fun setFullscreen(fullscreen: Boolean) {
        if (isFullscreen != fullscreen) {
            isFullscreen = fullscreen
            listeners.forEach { it.onFullscreenStateChanged(fullscreen) }
        }
    }

    /** Stops and forgets what plays; the player can load another video. */
    fun stop() {
        handler.removeCallbacks(progress)
        exoPlayer.stop()
        exoPlayer.clearMediaItems()
        playbackInfo = null
        textTracks = emptyList()
    }

    fun release() {
        handler.removeCallbacks(progress)
        // The player can't be used after this.
        listeners.clear()
        exoPlayer.release()
    }

    /** Tells the listeners of an error that stops playback, such as one found before playing. */
    fun dispatchError(exception: Exception?) {
        listeners.forEach { it.onVideoPlayerError(exception) }
    }

    private fun createMediaSource(info: PlaybackInfo): MediaSource {
        // An info with no chosen quality or no URL can't be played.
        val url = info.videoQuality?.url ?: throw IllegalArgumentException("No video file to play")
        val factory = DefaultMediaSourceFactory(dataSourceFactory)
        info.mediaDrmCallback?.let { callback ->
            if (!isWidevineSupported()) throw UnsupportedDrmException(UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME)
            factory.setDrmSessionManager(DefaultDrmSessionManager.Builder().build(callback))
        }
        val item = MediaItem.Builder().setUri(url).setMediaId(info.videoId.toString())
            .apply { if (info.mediaDrmCallback != null) setDrmUuid(C.WIDEVINE_UUID) }
            .build()
        // Subtitles without a URL are skipped, and a missing MIME type is taken as WebVTT. The
        // track id becomes the format id, so a subtitle's id (as a string) is its TextTrack id.
        val subtitleSources = info.subtitles.filter { it.url != null }.map { subtitle ->
            SingleSampleMediaSource.Factory(dataSourceFactory)
                .setTrackId(subtitle.id.toString())
                .createMediaSource(
                    MediaItem.Subtitle(Uri.parse(subtitle.url), subtitle.mimeType ?: MimeTypes.TEXT_VTT,
                        subtitle.languageCode, 0, 0, subtitle.label),
                    C.TIME_UNSET
                )
        }
        val main = factory.createMediaSource(item)
        // Side-loaded subtitles are played alongside the video by merging their sources with it.
        return if (subtitleSources.isEmpty()) main else MergingMediaSource(main, *subtitleSources.toTypedArray())
    }

    /**
     * Some devices throw instead of answering; that counts as unsupported.
     */
    private fun isWidevineSupported() = try {
        MediaDrm.isCryptoSchemeSupported(C.WIDEVINE_UUID)
    } catch (e: Throwable) {
        false
    }

    private fun textRendererIndex(): Int? {
        val info = trackSelector.currentMappedTrackInfo ?: return null
        // The first text renderer, or null before tracks are mapped or when there is none.
        return (0 until info.rendererCount).firstOrNull { info.getRendererType(it) == C.TRACK_TYPE_TEXT }
    }

    private fun findTextTracks(): List<TextTrack> {
        val renderer = textRendererIndex() ?: return emptyList()
        val groups = trackSelector.currentMappedTrackInfo?.getTrackGroups(renderer) ?: return emptyList()
        return (0 until groups.length).flatMap { g ->
            val group = groups.get(g)
            (0 until group.length).map { t ->
                val format = group.getFormat(t)
                // Tracks are listed group by group, so their order matches the flat index
                // applyTextTrack uses. An unnamed track gets its group number from 1; one with no
                // id gets "group:track", for example "0:1".
                TextTrack(
                    id = format.id ?: "$g:$t",
                    name = format.label ?: format.language ?: format.id ?: "${g + 1}",
                    isClosedCaption = format.roleFlags and C.ROLE_FLAG_CAPTION != 0 ||
                            format.sampleMimeType == MimeTypes.APPLICATION_CEA608 ||
                            format.sampleMimeType == MimeTypes.APPLICATION_CEA708
                )
            }
        }
    }

    private fun applyTextTrack() {
        val renderer = textRendererIndex() ?: return
        val groups = trackSelector.currentMappedTrackInfo?.getTrackGroups(renderer) ?: return
        // -1 when nothing is selected or the id isn't among the tracks, which turns text off.
        val index = textTracks.indexOfFirst { it.id == selectedTrack }
        // The previous choice is dropped first, so only the one set below applies.
        val builder = trackSelector.buildUponParameters().clearSelectionOverrides(renderer)
        if (index < 0) {
            builder.setRendererDisabled(renderer, true)
        } else {
            // Turns the flat index into group and track. For example, with groups of 2 and 3
            // tracks, index 3 is group 1, track 1.
            var flat = index
            for (g in 0 until groups.length) {
                if (flat < groups.get(g).length) {
                    builder.setRendererDisabled(renderer, false)
                        .setSelectionOverride(renderer, groups, DefaultTrackSelector.SelectionOverride(g, flat))
                    break
                }
                flat -= groups.get(g).length
            }
        }
        trackSelector.setParameters(builder)
        listeners.forEach { it.onSubtitleTrackChanged(index) }
    }

    private fun sendAnalytics(name: String) {
        // No event goes out before a video is loaded or after stop.
        val info = playbackInfo ?: return
        analyticsListener?.onEventDeliverySuccess(
            mapOf(
                "name" to name,
                "video_id" to info.videoId,
                "position" to currentTimecode,
                "timestamp" to System.currentTimeMillis() / 1000
            )
        )
    }

    companion object {
        private const val PROGRESS_INTERVAL = 1000L
    }
}
