/*
 * Starts videos on a single player that is reused. getPlayerFor creates the player on first use,
 * moves its view into the given container, stops any live stream, and returns the player with a
 * Completable that does the loading once it is subscribed. Given PlaybackInfo is played as it is.
 * Otherwise the video's info is fetched through VHXClient and start() either hands it to a live
 * stream manager or builds PlaybackInfo and plays it. destroyPlayer releases everything, and the
 * next getPlayerFor builds a new player.
 */
package tv.vhx.video.playback

import android.content.Context
import android.view.ViewGroup
import com.google.android.exoplayer2.drm.UnsupportedDrmException
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.live.VHXLiveStreamManager
import com.valrebex.player.live.VHXLiveStreamPlaybackFailedException
import com.valrebex.player.vhx.FetchFailedException
import com.valrebex.player.vhx.FetchListener
import com.valrebex.player.vhx.ForbiddenException
import com.valrebex.player.vhx.VHXClient
import com.valrebex.player.vhx.model.VHXVideoInfo
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * Keeps the one player of an activity (its [VimeoOttPlayerActivity][tv.vhx.VimeoOttPlayerActivity]
 * hands it out) and starts videos on it: [getPlayerFor] fetches the video's files from the API and
 * loads them, live streams through a [VHXLiveStreamManager].
 */
class VHXPlayerService(private val context: Context) {

    /** Why a video could not be started. */
    sealed class Reason(message: String) : Exception(message) {
        /**
         * Each reason is a single object, so it can be matched with is or ==.
         */
        object FileNotFound : Reason("The video has no file to play")
        object VideoNotFound : Reason("The video was not found")
        object UnsupportedDrmLicense : Reason("The video's DRM is not supported on this device")
    }

    /** The video to play and the collection it is played from. */
    class TrackInfo(val videoId: Long, val collectionId: Long? = null)

    /** The player that will play, and the request that completes once the video is loaded on it. */
    class PlayerInitializationData(val player: VHXVideoPlayer, val playbackRequest: Completable)

    /**
     * Created lazily by getPlayerFor and set back to null by destroyPlayer.
     */
    var player: VHXVideoPlayer? = null
        private set
    /**
     * Holds at most one live stream, which stopLiveStream destroys before another video starts.
     */
    private var liveStreamManager: VHXLiveStreamManager? = null

    /**
     * The player shown in [container], with the request that loads and starts [trackInfo]'s video
     * (or [playbackInfo] as given, while casting).
     */
    fun getPlayerFor(
        trackInfo: TrackInfo?,
        container: ViewGroup?,
        isCasting: Boolean,
        playbackInfo: PlaybackInfo?,
    ): PlayerInitializationData {
        val player = this.player ?: VHXVideoPlayer(context).also { this.player = it }
        player.attachTo(container)
        player.isCasting = isCasting
        player.trackInfo = trackInfo
        // Stopped before the new request is built, so an old live stream's events cannot drive a
        // player that is loading something else.
        stopLiveStream()
        // Nothing loads until the caller subscribes. Explicit playbackInfo comes first, then a
        // missing trackInfo fails with VideoNotFound, and otherwise the video is fetched.
        val request = when {
            playbackInfo != null -> Completable.fromAction { play(player, playbackInfo) }
            trackInfo == null -> Completable.error(Reason.VideoNotFound)
            else -> loadVideoInfo(trackInfo.videoId)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess { start(player, it) }
                .doOnError { if (it is ForbiddenException) player.vimeoVideoPlayer.dispatchError(it) }
                .ignoreElement()
        }
        return PlayerInitializationData(player, request)
    }

    fun destroyPlayer() {
        stopLiveStream()
        player?.release()
        player = null
    }

    /**
     * Wraps the callback fetch in a Single. A 404 becomes VideoNotFound and any other failure
     * passes through. tryOnError does not raise an undeliverable error if the Single is already
     * disposed.
     */
    private fun loadVideoInfo(videoId: Long): Single<VHXVideoInfo> = Single.create { emitter ->
        VHXClient.getInstance().loadVHXVideoInfo(videoId, object : FetchListener<VHXVideoInfo> {
            override fun onSuccess(result: VHXVideoInfo) {
                emitter.onSuccess(result)
            }

            override fun onFailure(throwable: Throwable) {
                val notFound = throwable is FetchFailedException && throwable.statusCode == 404
                emitter.tryOnError(if (notFound) Reason.VideoNotFound else throwable)
            }
        })
    }

    private fun start(player: VHXVideoPlayer, info: VHXVideoInfo) {
        // For a live stream, playback waits for the manager's Ready event, and the manager listens
        // to the inner player.
        if (info.isLiveStream == true) {
            val manager = VHXLiveStreamManager(player.vimeoVideoPlayer) { event -> onLiveEvent(player, event) }
            player.vimeoVideoPlayer.addVideoPlayerListener(manager)
            liveStreamManager = manager
            manager.loadVHXVideo(info)
            return
        }
        // No video quality means there is no file to play. A throw inside doOnSuccess fails the
        // request with FileNotFound.
        if (info.getPlaybackInfoBuilder().videoQuality == null) throw Reason.FileNotFound
        play(player, info.getPlaybackInfoBuilder().build())
    }

    private fun play(player: VHXVideoPlayer, info: PlaybackInfo) {
        try {
            player.loadVideo(info)
        } catch (e: UnsupportedDrmException) {
            throw Reason.UnsupportedDrmLicense
        }
        player.startPlayback()
    }

    private fun onLiveEvent(player: VHXVideoPlayer, event: VHXLiveStreamManager.LiveEvent) {
        // Live events go to the controls' listener: Ended as onVideoEnded(true, false), and both
        // kinds of failure wrapped in VHXLiveStreamPlaybackFailedException.
        when (event) {
            is VHXLiveStreamManager.LiveEvent.Ready -> player.startPlayback()
            is VHXLiveStreamManager.LiveEvent.Ended -> player.controls?.listener?.onVideoEnded(true, false)
            is VHXLiveStreamManager.LiveEvent.NoFileFound ->
                player.controls?.listener?.onError(VHXLiveStreamPlaybackFailedException(event.error))
            is VHXLiveStreamManager.LiveEvent.PlaybackError ->
                player.controls?.listener?.onError(VHXLiveStreamPlaybackFailedException(event.error))
            else -> Unit
        }
    }

    private fun stopLiveStream() {
        liveStreamManager?.destroy()
        liveStreamManager = null
    }
}
