/*
 * Wraps a VimeoVideoPlayer with a view tree of its own, built in init: a surface for the picture,
 * a TextView for subtitle cues, and the controls stacked on top. attachTo moves that one view
 * between containers, so successive screens can share the same player. Events from the inner
 * player are relayed through playerListener to the single VHXVideoPlayerListener set by a screen.
 * reset keeps the player for reuse, while release ends it.
 */
package tv.vhx.video.playback

import android.content.Context
import android.view.Gravity
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.valrebex.player.controls.VimeoPlayerControls
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.TextTrack
import com.valrebex.player.core.VimeoVideoPlayer
import com.valrebex.player.core.VimeoVideoPlayerListener
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient

/**
 * The app's player: a [VimeoVideoPlayer] with its surface, subtitle text and
 * [VimeoPlayerControls] in one [view] that moves to whichever container shows it.
 */
class VHXVideoPlayer(context: Context) {

    /** What the detail screen hears of the content's playback. */
    interface VHXVideoPlayerListener {
        fun onStartedLoadingVideo()
        fun onAdStarted()
        fun onContentStarted()
        fun onContentPaused()
        fun onAdFinished()
        fun onContentResumed()
        fun onContentFinished()
        fun onDecryptionError()
        fun onCastStateChanged(isCasting: Boolean)
    }

    val vimeoVideoPlayer = VimeoVideoPlayer(context)
    val view = FrameLayout(context)
    private val surfaceView = SurfaceView(context)
    private val subtitleView = TextView(context)
    val controls: VimeoPlayerControls? = VimeoPlayerControls(context)

    /**
     * Holds one listener at a time; setting a new one replaces the screen that hears events.
     */
    var listener: VHXVideoPlayerListener? = null
    /** The video this player was asked for. */
    var trackInfo: VHXPlayerService.TrackInfo? = null

    /**
     * These properties read and write straight through to the inner player.
     */
    val playbackInfo: PlaybackInfo? get() = vimeoVideoPlayer.playbackInfo
    val textTracks: List<TextTrack> get() = vimeoVideoPlayer.textTracks
    var selectedTextTrackId: String?
        get() = vimeoVideoPlayer.selectedTextTrackId
        set(value) {
            vimeoVideoPlayer.selectedTextTrackId = value
        }
    val currentTimecode: Long get() = vimeoVideoPlayer.currentTimecode
    var isCasting: Boolean
        get() = vimeoVideoPlayer.isCasting
        set(value) {
            vimeoVideoPlayer.isCasting = value
        }
    /** Ads are not played by this player, so none is ever on screen. */
    val isDisplayingAd = false

    /**
     * Forwards only the events that the listener interface names; load, progress, buffering, seek,
     * fullscreen and track events stop here.
     */
    private val playerListener = object : VimeoVideoPlayerListener {
        override fun onLoadingVideo() {
            listener?.onStartedLoadingVideo()
        }

        override fun onVideoPlayerStarted() {
            listener?.onContentStarted()
        }

        override fun onVideoPlayerPaused() {
            listener?.onContentPaused()
        }

        override fun onVideoPlayerResumed() {
            listener?.onContentResumed()
        }

        override fun onVideoPlayerFinished() {
            listener?.onContentFinished()
        }

        override fun onVideoPlayerError(exception: Exception?) {
            // Walks the cause chain, and a null exception gives an empty chain. A wrapper
            // exception whose cause is a MediaCodec.CryptoException counts as a decryption error;
            // other errors are not passed to the listener.
            if (generateSequence(exception as Throwable?) { it.cause }.any { it is android.media.MediaCodec.CryptoException }) {
                listener?.onDecryptionError()
            }
        }

        override fun onCastStateChanged(isCasting: Boolean) {
            listener?.onCastStateChanged(isCasting)
        }

        override fun onVideoLoaded() {}
        override fun onVideoPlayerProgress(currentTimecode: Long) {}
        override fun onVideoPlayerStartedBuffering() {}
        override fun onVideoPlayerFinishedBuffering() {}
        override fun onVideoPlayerSeeked(newTimecode: Long) {}
        override fun onFullscreenStateChanged(isFullscreen: Boolean) {}
        override fun onSubtitleTrackChanged(currentSubtitleTrackIndex: Int) {}
        override fun onTracksLoaded() {}
    }

    /**
     * Children are added in drawing order: the surface at the bottom, subtitles above it, and the
     * controls on top where they receive touches.
     */
    init {
        val match = ViewGroup.LayoutParams.MATCH_PARENT
        view.addView(surfaceView, FrameLayout.LayoutParams(match, match, Gravity.CENTER))
        view.addView(subtitleView, FrameLayout.LayoutParams(match, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        subtitleView.gravity = Gravity.CENTER_HORIZONTAL
        subtitleView.setTextColor(android.graphics.Color.WHITE)
        controls?.let { view.addView(it, FrameLayout.LayoutParams(match, match)) }
        vimeoVideoPlayer.setVideoSurfaceView(surfaceView)
        // Each cue update replaces the subtitle text, and a cue without text becomes an empty
        // line.
        vimeoVideoPlayer.onCues = { cues -> subtitleView.text = cues.joinToString("\n") { it.text ?: "" } }
        vimeoVideoPlayer.addVideoPlayerListener(playerListener)
        vimeoVideoPlayer.analyticsListener = AnalyticsClient.vimeoAnalyticsListener
        controls?.attach(vimeoVideoPlayer)
    }

    /** Shows the player in [container], taking it out of the one before. */
    fun attachTo(container: ViewGroup?) {
        // Does nothing for a null container or the current one. Otherwise the view leaves its old
        // parent first, because a view that has a parent cannot be added elsewhere.
        if (container == null || view.parent === container) return
        (view.parent as? ViewGroup)?.removeView(view)
        container.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun loadVideo(info: PlaybackInfo) {
        // The continuous playback preference is read on each load, so a changed setting applies
        // from the next video.
        controls?.continuousPlayback = VHXApplication.preferences.continuousPlayback
        vimeoVideoPlayer.loadVideo(info)
    }

    fun startPlayback() = vimeoVideoPlayer.startPlayback()

    fun setPlayWhenReady(playWhenReady: Boolean) {
        // True calls startPlayback; false pauses.
        if (playWhenReady) vimeoVideoPlayer.startPlayback() else vimeoVideoPlayer.pause()
    }

    fun toggleFullscreen() = vimeoVideoPlayer.setFullscreen(!vimeoVideoPlayer.isFullscreen)

    val isFullscreen: Boolean get() = vimeoVideoPlayer.isFullscreen

    /** Stops playback and forgets the video; the player stays for the next one. */
    fun reset() {
        // The view stays attached to its container, and only the video and its subtitles are
        // cleared.
        vimeoVideoPlayer.stop()
        trackInfo = null
        subtitleView.text = null
    }

    fun release() {
        (view.parent as? ViewGroup)?.removeView(view)
        vimeoVideoPlayer.release()
    }
}
