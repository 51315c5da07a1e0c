/*
 * Bridges leanback's PlayerAdapter to a VimeoVideoPlayer. init puts a SurfaceView and a subtitle
 * TextView into the container and registers one listener, which turns player events into the
 * matching leanback Callback calls. The prepared flag is cleared when loading starts and set when
 * the video loads. Until it is set, duration and both positions report -1. Transport controls call
 * straight into the player, while getSupportedActions asks the InfoProvider whether skip actions
 * apply.
 */
package tv.vhx.tv.player

import android.graphics.Color
import android.view.Gravity
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.leanback.media.PlaybackBaseControlGlue
import androidx.leanback.media.PlayerAdapter
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.VimeoVideoPlayer
import com.valrebex.player.core.VimeoVideoPlayerListener
import com.valrebex.player.vhx.model.VHXVideoQuality
import tv.vhx.VHXApplication

/**
 * Leanback's player adapter over the player core: a [VimeoVideoPlayer] drawing into [container],
 * with the chosen subtitle text over it.
 */
class TvPlayerAdapter(private val container: FrameLayout, private val infoProvider: InfoProvider) : PlayerAdapter() {

    /** What the adapter asks its screen about the video and what is around it. */
    interface InfoProvider {
        val quality: VHXVideoQuality?
        fun hasPreviousMedia(): Boolean
        fun hasNextMedia(): Boolean
    }

    /**
     * Owned by this adapter: onDetachedFromHost releases it.
     */
    val player = VimeoVideoPlayer(container.context)

    /** This player shows no ads, so it has no ad controls. */
    val customAdControlsContainer: ViewGroup? = null

    /** Told of the errors that stop playback. */
    var onError: ((Exception?) -> Unit)? = null

    private val subtitleView = TextView(container.context)
    private var prepared = false

    private val playerListener = object : VimeoVideoPlayerListener {
        // A new load makes the adapter unprepared again, so the glue shows -1 times until
        // onVideoLoaded.
        override fun onLoadingVideo() {
            prepared = false
            callback.onPreparedStateChanged(this@TvPlayerAdapter)
        }

        override fun onVideoLoaded() {
            prepared = true
            callback.onPreparedStateChanged(this@TvPlayerAdapter)
            callback.onDurationChanged(this@TvPlayerAdapter)
        }

        override fun onVideoPlayerStarted() = callback.onPlayStateChanged(this@TvPlayerAdapter)
        override fun onVideoPlayerResumed() = callback.onPlayStateChanged(this@TvPlayerAdapter)
        override fun onVideoPlayerPaused() = callback.onPlayStateChanged(this@TvPlayerAdapter)

        // Each progress tick refreshes both the played and the buffered position in the controls.
        override fun onVideoPlayerProgress(currentTimecode: Long) {
            callback.onCurrentPositionChanged(this@TvPlayerAdapter)
            callback.onBufferedPositionChanged(this@TvPlayerAdapter)
        }

        /** With loop videos on, the video starts again instead of completing. */
        override fun onVideoPlayerFinished() {
            // The preference is read at each end of video, so a change takes effect at the next
            // end. While looping, onPlayCompleted is never sent.
            if (VHXApplication.preferences.loopVideos) {
                player.seekTo(0)
                player.startPlayback()
            } else {
                callback.onPlayCompleted(this@TvPlayerAdapter)
            }
        }

        // Errors only reach onError. They neither change prepared nor notify the leanback
        // callback.
        override fun onVideoPlayerError(exception: Exception?) {
            onError?.invoke(exception)
        }

        override fun onVideoPlayerStartedBuffering() = callback.onBufferingStateChanged(this@TvPlayerAdapter, true)
        override fun onVideoPlayerFinishedBuffering() = callback.onBufferingStateChanged(this@TvPlayerAdapter, false)
        override fun onVideoPlayerSeeked(newTimecode: Long) = callback.onCurrentPositionChanged(this@TvPlayerAdapter)

        /** Shows the text track the user chose for this video, else its first closed caption track. */
        override fun onTracksLoaded() {
            // Without playback info there is no video id to look up. The first closed-caption
            // track is passed as the default when the user chose none for this video.
            val info = player.playbackInfo ?: return
            player.selectedTextTrackId = VHXApplication.preferences.getTextTrackId(
                info.videoId, info.subtitles, player.textTracks.firstOrNull { it.isClosedCaption })
        }

        override fun onFullscreenStateChanged(isFullscreen: Boolean) {}
        override fun onSubtitleTrackChanged(currentSubtitleTrackIndex: Int) {}
        override fun onCastStateChanged(isCasting: Boolean) {}
    }

    init {
        val match = ViewGroup.LayoutParams.MATCH_PARENT
        val surfaceView = SurfaceView(container.context)
        container.addView(surfaceView, FrameLayout.LayoutParams(match, match, Gravity.CENTER))
        container.addView(subtitleView, FrameLayout.LayoutParams(match, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        subtitleView.gravity = Gravity.CENTER_HORIZONTAL
        subtitleView.setTextColor(Color.WHITE)
        player.setVideoSurfaceView(surfaceView)
        // One line per cue, with a cue lacking text giving an empty line. An empty cue list clears
        // the view, because joinToString of nothing is "".
        player.onCues = { cues -> subtitleView.text = cues.joinToString("\n") { it.text ?: "" } }
        player.addVideoPlayerListener(playerListener)
    }

    val playbackInfo: PlaybackInfo? get() = player.playbackInfo

    /** Loads [info] in place of what played; throws as the player core does for a video it can't play. */
    fun load(info: PlaybackInfo) {
        // Clears the old video's last cue so it doesn't stay on screen until the new video's first
        // cue.
        subtitleView.text = null
        player.loadVideo(info)
    }

    override fun play() = player.startPlayback()

    override fun pause() = player.pause()

    override fun isPlaying() = player.isPlaying

    override fun isPrepared() = prepared

    /**
     * A negative duration from the player shows as 0.
     */
    override fun getDuration(): Long = if (prepared) player.duration.coerceAtLeast(0) else -1

    override fun getCurrentPosition(): Long = if (prepared) player.currentTimecode else -1

    override fun getBufferedPosition(): Long = if (prepared) player.exoPlayer.bufferedPosition else -1

    override fun seekTo(positionInMs: Long) = player.seekTo(positionInMs)

    /**
     * Clamped to the duration. For example, at 95 000 ms with a 100 000 ms video it seeks to 100
     * 000, not 105 000.
     */
    override fun fastForward() = seekTo((currentPosition + SEEK_STEP).coerceAtMost(duration))

    /**
     * Clamped at the start. For example, at 4 000 ms it seeks to 0.
     */
    override fun rewind() = seekTo((currentPosition - SEEK_STEP).coerceAtLeast(0))

    /**
     * Play/pause, rewind and fast-forward are always offered. Skip previous and next are added
     * only when the InfoProvider says such media exists, checked anew at each call.
     */
    override fun getSupportedActions(): Long {
        var actions = PlaybackBaseControlGlue.ACTION_PLAY_PAUSE.toLong() or
                PlaybackBaseControlGlue.ACTION_REWIND.toLong() or PlaybackBaseControlGlue.ACTION_FAST_FORWARD.toLong()
        if (infoProvider.hasPreviousMedia()) actions = actions or PlaybackBaseControlGlue.ACTION_SKIP_TO_PREVIOUS.toLong()
        if (infoProvider.hasNextMedia()) actions = actions or PlaybackBaseControlGlue.ACTION_SKIP_TO_NEXT.toLong()
        return actions
    }

    /** The player goes with its screen. */
    override fun onDetachedFromHost() {
        player.release()
    }

    companion object {
        /**
         * Ten seconds, in milliseconds.
         */
        private const val SEEK_STEP = 10_000L
    }
}
