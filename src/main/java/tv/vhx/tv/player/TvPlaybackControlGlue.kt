/*
 * Connects leanback's transport controls to a TvPlayerAdapter and passes what the screen must
 * handle on to one Listener: errors, next and previous, subtitles, and the live-not-started
 * message. startPlayback first discards any live stream manager. Live streams then go to a new
 * manager, which starts playing on its Ready event. A video without files has them fetched
 * asynchronously, and playback restarts with the result on the UI handler. Any other video is
 * loaded from its built playback info and then played. Player errors reach the listener through
 * the hook set in init, and the live manager is destroyed whenever the glue leaves its host.
 */
package tv.vhx.tv.player

import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import androidx.leanback.media.PlaybackTransportControlGlue
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.PlaybackControlsRow
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.TextTrack
import com.valrebex.player.live.VHXLiveStreamManager
import com.valrebex.player.live.VHXLiveStreamManager.LiveEvent
import com.valrebex.player.live.VHXLiveStreamPlaybackFailedException
import com.valrebex.player.vhx.FetchListener
import com.valrebex.player.vhx.VHXClient
import com.valrebex.player.vhx.model.VHXVideoInfo
import tv.vhx.VHXApplication

/**
 * The transport controls of the TV player: play/pause, seeking, previous and next video (which the
 * [listener] decides) and the subtitle picker, over a [TvPlayerAdapter].
 */
class TvPlaybackControlGlue(
    container: FrameLayout,
    private val listener: Listener,
    playerAdapter: TvPlayerAdapter,
) : PlaybackTransportControlGlue<TvPlayerAdapter>(container.context, playerAdapter) {

    /** What the player screen does for the controls. */
    interface Listener {
        /**
         * Called with true while a live stream has not begun, and with false at each new start and
         * once the stream is ready.
         */
        fun onShouldShowLiveNotStartedMessage(show: Boolean)
        fun onPreviousMediaAction()
        fun onNextMediaAction()
        fun onSubtitlesAction()
        /**
         * Receives null when a fetched video still has no files.
         */
        fun onError(exception: Exception?)
    }

    /**
     * Kept as a field so onActionClicked can recognise this action by identity.
     */
    private val subtitlesAction = PlaybackControlsRow.ClosedCaptioningAction(container.context)
    private var liveStreamManager: VHXLiveStreamManager? = null

    init {
        // Errors from the player adapter go to the same listener as load failures.
        playerAdapter.onError = { listener.onError(it) }
    }

    val playbackInfo: PlaybackInfo? get() = playerAdapter.playbackInfo

    val textTracks: List<TextTrack>? get() = playerAdapter.player.textTracks

    /** Shows the text track at [index] of [textTracks]; any other index turns subtitles off. */
    fun selectTextTrack(index: Int) {
        // Example: index -1, an index past the end, or a null track list all set the id to null,
        // which turns subtitles off.
        playerAdapter.player.selectedTextTrackId = textTracks?.getOrNull(index)?.id
    }

    fun isDisplayingAd() = false

    /**
     * False while the glue has no host.
     */
    fun isControlsOverlayVisible() = host?.isControlsOverlayVisible == true

    fun rewind() = playerAdapter.rewind()

    fun fastForward() = playerAdapter.fastForward()

    /**
     * Plays [videoInfo], [block] changing what is played. A video given without its files has them
     * fetched first; a live stream plays through the live stream manager.
     */
    fun startPlayback(videoInfo: VHXVideoInfo, block: ((PlaybackInfo.Builder) -> Unit)? = null) {
        title = videoInfo.name
        subtitle = videoInfo.description
        // The previous live stream's manager is torn down first, so its events cannot affect the
        // new playback.
        liveStreamManager?.destroy()
        liveStreamManager = null
        listener.onShouldShowLiveNotStartedMessage(false)
        if (videoInfo.isLiveStream == true) {
            startLiveStream(videoInfo)
            return
        }
        if (videoInfo.allVideoQualities.isEmpty()) {
            // Both outcomes are posted to the UI handler before touching the player or the
            // listener. A result that still has no files is reported as an error instead of being
            // fetched again, so the fetch cannot loop.
            VHXClient.getInstance().loadVHXVideoInfo(videoInfo.vhxId, object : FetchListener<VHXVideoInfo> {
                override fun onSuccess(result: VHXVideoInfo) {
                    VHXApplication.uiHandler.post {
                        if (result.allVideoQualities.isEmpty()) listener.onError(null) else startPlayback(result, block)
                    }
                }

                override fun onFailure(throwable: Throwable) {
                    // A throwable that is not an Exception is wrapped, so the listener always
                    // receives an Exception.
                    VHXApplication.uiHandler.post { listener.onError(throwable as? Exception ?: Exception(throwable)) }
                }
            })
            return
        }
        val builder = videoInfo.getPlaybackInfoBuilder()
        // The caller's changes are applied to the builder before it is built.
        block?.invoke(builder)
        // A failure to build or load goes to the listener, and playback is not started.
        try {
            playerAdapter.load(builder.build())
        } catch (e: Exception) {
            listener.onError(e)
            return
        }
        play()
    }

    private fun startLiveStream(videoInfo: VHXVideoInfo) {
        val player = playerAdapter.player
        // The Ended event is treated like reaching the end of a video; event types not listed are
        // ignored.
        liveStreamManager = VHXLiveStreamManager(player) { event ->
            when (event) {
                is LiveEvent.NotStarted -> listener.onShouldShowLiveNotStartedMessage(true)
                is LiveEvent.Ready -> {
                    listener.onShouldShowLiveNotStartedMessage(false)
                    play()
                }
                is LiveEvent.Ended -> onPlayCompleted()
                is LiveEvent.NoFileFound -> listener.onError(VHXLiveStreamPlaybackFailedException(event.error))
                is LiveEvent.PlaybackError -> listener.onError(VHXLiveStreamPlaybackFailedException(event.error))
                else -> Unit
            }
        }.also {
            // The manager is registered as a player listener before the stream loads, so it
            // receives that stream's player events.
            player.addVideoPlayerListener(it)
            it.loadVHXVideo(videoInfo)
        }
    }

    override fun onCreatePrimaryActions(primaryActionsAdapter: ArrayObjectAdapter) {
        super.onCreatePrimaryActions(primaryActionsAdapter)
        // Previous and rewind go at the front and fast forward and next at the end, around the
        // actions added by the base class.
        primaryActionsAdapter.add(0, PlaybackControlsRow.SkipPreviousAction(context))
        primaryActionsAdapter.add(1, PlaybackControlsRow.RewindAction(context))
        primaryActionsAdapter.add(PlaybackControlsRow.FastForwardAction(context))
        primaryActionsAdapter.add(PlaybackControlsRow.SkipNextAction(context))
    }

    override fun onCreateSecondaryActions(secondaryActionsAdapter: ArrayObjectAdapter) {
        secondaryActionsAdapter.add(subtitlesAction)
    }

    /** Leanback's transport glue does nothing with rewind and fast-forward: they seek here. */
    override fun onActionClicked(action: Action) = when (action) {
        subtitlesAction -> listener.onSubtitlesAction()
        is PlaybackControlsRow.RewindAction -> rewind()
        is PlaybackControlsRow.FastForwardAction -> fastForward()
        else -> super.onActionClicked(action)
    }

    /** The media keys leanback hands to the rewind and fast-forward actions seek as those do. */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent) = when (val action = controlsRow?.getActionForKeyCode(keyCode)) {
        is PlaybackControlsRow.RewindAction, is PlaybackControlsRow.FastForwardAction -> {
            // Only key down seeks; key up is still consumed, so leanback does not handle it a
            // second time.
            if (event.action == KeyEvent.ACTION_DOWN) onActionClicked(action)
            true
        }
        else -> super.onKey(v, keyCode, event)
    }

    /** The screen decides which video is next or previous. */
    override fun next() = listener.onNextMediaAction()

    override fun previous() = listener.onPreviousMediaAction()

    override fun onDetachedFromHost() {
        // The live manager is torn down before the base class detaches from the host.
        liveStreamManager?.destroy()
        liveStreamManager = null
        super.onDetachedFromHost()
    }
}
