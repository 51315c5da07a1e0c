/*
 * Starts playback once a VHXPlayerService is available. It asks the service for a player bound to
 * the container and stores that player on the fragment. It then subscribes to the playback request
 * on the main thread, sending errors to StartPlayerErrorHandler and completion to
 * StartPlayerCompletion.
 */
package tv.vhx.video

import android.widget.FrameLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.api.models.video.isLiveAndPending
import tv.vhx.video.playback.VHXPlayerService

internal class StartPlayerAction(
    private val videoPlayerContainer: FrameLayout?,
    val fragment: VideoDetailFragment,
) : (VHXPlayerService) -> Unit {

    override fun invoke(service: VHXPlayerService) {
        // A null player counts as not casting, so cast playback info is passed only while the
        // current player is casting.
        val isPlayerCasting = fragment.player?.isCasting ?: false
        val playbackInfo = if (isPlayerCasting) {
            fragment.castManager?.playbackInfo
        } else {
            null
        }

        val trackingInfo = fragment.currentTrackInfo
        val playerInitializationData = service.getPlayerFor(
            trackInfo = trackingInfo,
            container = videoPlayerContainer,
            isCasting = isPlayerCasting,
            playbackInfo = playbackInfo,
        )
        fragment.player = playerInitializationData.player

        // The Disposable is held on the fragment, and both callbacks receive this action to reach
        // it.
        fragment.playbackRequestDisposable = playerInitializationData
            .playbackRequest
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = StartPlayerErrorHandler(action = this),
                onComplete = StartPlayerCompletion(
                    action = this,
                    service = service,
                ),
            )

        // Live pending videos are set up once the playback request completes
        if (fragment.video?.isLiveAndPending() != true) {
            fragment.setupPlayer()
        }
    }
}
