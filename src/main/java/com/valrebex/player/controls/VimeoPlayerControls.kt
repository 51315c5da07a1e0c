/*
 * Connects one VimeoVideoPlayer to a bar of buttons, a seek bar and a time label, and turns the
 * player's events into view state and calls on the VimeoPlayerControlsListener. attach registers
 * the private playerListener on the given player and takes it off the one before. Its callbacks
 * refresh the play/pause, fullscreen and subtitle buttons, and button clicks go back to the player
 * or to the listener. updateProgress runs on load, on each progress tick and on each seek. It also
 * drives the continuous popup in the last CONTINUOUS_POPUP_TIME ms. popupCancelled, reset on each
 * new load, links the popup's cancel button to the playNext flag sent when the video ends.
 */
package com.valrebex.player.controls

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import com.valrebex.player.core.VimeoVideoPlayer
import com.valrebex.player.core.VimeoVideoPlayerListener
import tv.vhx.R

/**
 * The on-screen controls of a [VimeoVideoPlayer]: play and pause, previous and next, subtitles,
 * fullscreen, the seek bar, and the [ContinuousPopupView] near the end of a video when
 * [continuousPlayback] is on. What the user picks and what the player reports goes to [listener].
 */
class VimeoPlayerControls @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    /**
     * Implemented by the host screen: it gets the user's choices, visibility and fullscreen
     * changes, errors, and one call to fill in the popup with the next video's details when the
     * popup first appears.
     */
    interface VimeoPlayerControlsListener {
        fun setupContinuousPopupForNextMedia(continuousPopupView: ContinuousPopupView)
        fun onSubtitlesAvailable()
        fun onSubtitlesButtonPressed()
        fun onVideoEnded(hasEnded: Boolean, playNext: Boolean)
        fun onFullscreen(fullscreen: Boolean)
        fun goToNextMedia()
        fun goToPreviousMedia()
        fun onControlsVisibilityChanged(isShowing: Boolean)
        fun onError(ex: Exception)
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.view_player_controls, this, true)
    }

    /**
     * Container that a tap on the whole view shows or hides; the second init block starts it
     * hidden.
     */
    private val bar: View = findViewById(R.id.player_controls_bar)
    private val playPauseButton: ImageButton = findViewById(R.id.player_controls_play_pause)
    private val previousButton: ImageButton = findViewById(R.id.player_controls_previous)
    private val nextButton: ImageButton = findViewById(R.id.player_controls_next)
    private val subtitlesButton: ImageButton = findViewById(R.id.player_controls_subtitles)
    private val fullscreenButton: ImageButton = findViewById(R.id.player_controls_fullscreen)
    private val seekBar: SeekBar = findViewById(R.id.player_controls_seek_bar)
    private val timeView: TextView = findViewById(R.id.player_controls_time)
    val continuousPopupView: ContinuousPopupView = findViewById(R.id.player_controls_continuous_popup)

    var listener: VimeoPlayerControlsListener? = null
    /**
     * Set only through attach, so the player listener is moved along with it.
     */
    var player: VimeoVideoPlayer? = null
        private set

    /** Whether the next video follows on its own at the end of this one. */
    var continuousPlayback = false
    var hasNextMedia = false
        set(value) {
            field = value
            nextButton.visibility = if (value) View.VISIBLE else View.GONE
        }
    var hasPreviousMedia = false
        set(value) {
            field = value
            previousButton.visibility = if (value) View.VISIBLE else View.GONE
        }

    /**
     * Kept in step by showControls and hideAllControls; the click on the whole view reads it to
     * choose between them.
     */
    var isShowing = false
        private set
    /**
     * Set by the popup's cancel button and cleared in onLoadingVideo; while set, updateProgress
     * keeps the popup hidden and the end of the video reports playNext as false.
     */
    private var popupCancelled = false

    private val playerListener = object : VimeoVideoPlayerListener {
        override fun onLoadingVideo() {
            popupCancelled = false
            continuousPopupView.visibility = View.GONE
            subtitlesButton.visibility = View.GONE
        }

        // Shows the seek bar range and "00:00 / total" before playback begins.
        override fun onVideoLoaded() = updateProgress(0)
        override fun onVideoPlayerStarted() = updatePlayPause()
        override fun onVideoPlayerProgress(currentTimecode: Long) = updateProgress(currentTimecode)

        override fun onVideoPlayerFinished() {
            continuousPopupView.visibility = View.GONE
            updatePlayPause()
            // For example, with continuousPlayback on and the popup cancelled, the listener gets
            // onVideoEnded(true, false).
            listener?.onVideoEnded(true, continuousPlayback && !popupCancelled)
        }

        override fun onVideoPlayerResumed() = updatePlayPause()
        override fun onVideoPlayerPaused() = updatePlayPause()
        override fun onVideoPlayerError(exception: Exception?) {
            // onError takes a non-null exception, so a null from the player becomes a generic one.
            listener?.onError(exception ?: Exception("Playback failed"))
        }

        override fun onVideoPlayerStartedBuffering() {}
        override fun onVideoPlayerFinishedBuffering() {}
        override fun onVideoPlayerSeeked(newTimecode: Long) = updateProgress(newTimecode)
        override fun onFullscreenStateChanged(isFullscreen: Boolean) {
            fullscreenButton.isSelected = isFullscreen
            listener?.onFullscreen(isFullscreen)
        }

        override fun onSubtitleTrackChanged(currentSubtitleTrackIndex: Int) {
            // The player passes -1 when no text track is shown, so the button is selected only
            // while a track is on.
            subtitlesButton.isSelected = currentSubtitleTrackIndex >= 0
        }

        override fun onCastStateChanged(isCasting: Boolean) {}

        override fun onTracksLoaded() {
            // Reads the tracks from the attached player; the button stays hidden when the list is
            // empty.
            val hasSubtitles = player?.textTracks?.isNotEmpty() == true
            subtitlesButton.visibility = if (hasSubtitles) View.VISIBLE else View.GONE
            if (hasSubtitles) listener?.onSubtitlesAvailable()
        }
    }

    init {
        // These assignments go through the setters, which hide both buttons; a property's own
        // initializer sets the field without running its setter.
        hasNextMedia = false
        hasPreviousMedia = false
        setOnClickListener { if (isShowing) hideAllControls() else showControls() }
        playPauseButton.setOnClickListener {
            // playWhenReady decides the toggle, so a video that is buffering but set to play
            // counts as playing and gets paused.
            player?.let { if (it.exoPlayer.playWhenReady) it.pause() else it.startPlayback() }
        }
        previousButton.setOnClickListener { listener?.goToPreviousMedia() }
        nextButton.setOnClickListener { listener?.goToNextMedia() }
        subtitlesButton.setOnClickListener { listener?.onSubtitlesButtonPressed() }
        fullscreenButton.setOnClickListener { toggleFullscreen() }
        continuousPopupView.setOnClickListener { listener?.goToNextMedia() }
        continuousPopupView.cancelButton.setOnClickListener {
            popupCancelled = true
            continuousPopupView.visibility = View.GONE
        }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // updateProgress sets the progress from code, and that must not seek; only a drag
                // by the user calls seekTo, in ms, since max is the duration.
                if (fromUser) player?.seekTo(progress.toLong())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        bar.visibility = View.GONE
    }

    /** Controls [player] from now on, in place of the one before. */
    fun attach(player: VimeoVideoPlayer) {
        // Without this the previous player would keep updating these controls.
        this.player?.removeVideoPlayerListener(playerListener)
        this.player = player
        player.addVideoPlayerListener(playerListener)
    }

    fun toggleFullscreen() {
        player?.let { it.setFullscreen(!it.isFullscreen) }
    }

    fun showControls() {
        bar.visibility = View.VISIBLE
        setShowing(true)
    }

    fun hideAllControls() {
        bar.visibility = View.GONE
        setShowing(false)
    }

    private fun setShowing(showing: Boolean) {
        isShowing = showing
        listener?.onControlsVisibilityChanged(showing)
    }

    private fun updatePlayPause() {
        playPauseButton.isSelected = player?.exoPlayer?.playWhenReady == true
    }

    private fun updateProgress(timecode: Long) {
        // ExoPlayer reports an unknown duration as a negative value, so nothing is drawn until a
        // positive duration is known.
        val duration = player?.duration?.takeIf { it > 0 } ?: return
        seekBar.max = duration.toInt()
        seekBar.progress = timecode.toInt()
        timeView.text = formatTime(timecode) + " / " + formatTime(duration)
        val remaining = duration - timecode
        // Example: duration 600000 and timecode 592000 leave 8000, which is within 0..10000, so
        // the popup shows; at 589000 the remaining 11000 keeps it hidden.
        if (continuousPlayback && hasNextMedia && !popupCancelled && remaining in 0..CONTINUOUS_POPUP_TIME) {
            // The listener fills the popup once, when it first becomes visible; later ticks only
            // pass the new remaining time.
            if (continuousPopupView.visibility != View.VISIBLE) {
                continuousPopupView.visibility = View.VISIBLE
                listener?.setupContinuousPopupForNextMedia(continuousPopupView)
            }
            continuousPopupView.updateRemainingTime(remaining)
        }
    }

    /**
     * Example: 3725000 ms is 3725 s, shown as "1:02:05"; 65000 ms is shown as "01:05".
     */
    private fun formatTime(millis: Long): String {
        val seconds = millis / 1000
        return if (seconds >= 3600) String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
        else String.format("%02d:%02d", seconds / 60, seconds % 60)
    }

    companion object {
        /** How long before the end the next video is announced. */
        const val CONTINUOUS_POPUP_TIME = 10_000L
    }
}
