/*
 * Routes playback-control callbacks from the controls glue to the playback fragment it wraps, so
 * the listener holds no state of its own. The previous and next actions load another video, either
 * from the fragment's history back stack or from the first up-next item. onError sorts failures
 * into four cases, checked in this order: forbidden access starts a subscription check, subtitle
 * errors clear the stored track and restart playback, DRM crypto errors show a dialog or a toast
 * and close, and all others are logged as unrecoverable.
 */
package tv.vhx.tv.player

import android.media.MediaCodec
import android.view.View
import com.valrebex.player.live.VHXLiveStreamPlaybackFailedException
import com.valrebex.player.vhx.ForbiddenException
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.api.subscription.SubscriptionManager.Result
import tv.vhx.api.subscription.SubscriptionManager.SubscriptionStatusResult.NEED_RENEW
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.util.Branded
import tv.vhx.util.download.isSubtitlesRelated
import tv.vhx.util.download.showErrorDialog

class PlaybackControlsListener(private val fragment: TvPlaybackFragment) : TvPlaybackControlGlue.Listener {

    override fun onShouldShowLiveNotStartedMessage(show: Boolean) {
        fragment.liveNotStartedView?.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun onPreviousMediaAction() {
        // Checking isEmpty first means pop is never called on an empty stack, so pressing previous
        // with no history does nothing.
        if (!fragment.videoHistoryBackStack.isEmpty()) {
            // Each entry destructures into a video id and its up-next collection id, and the load
            // goes through the model rather than through fragment.loadVideo.
            fragment.videoHistoryBackStack.pop()?.let { (id, upNextCollectionId) ->
                fragment.model.loadVideo(id, upNextCollectionId)
            }
        }
    }

    override fun onNextMediaAction() {
        // Only the head of the up-next list is used, and nothing happens when the list is empty.
        fragment.upNextAdapter.items.firstOrNull()?.let {
            fragment.loadVideo(it.id, it.upNextCollection?.id)
        }
    }

    override fun onSubtitlesAction() {
        fragment.subtitlesPressed()
    }

    override fun onError(exception: Exception?) {
        // Only a live-stream failure carries a wrapped player exception, so this is null for every
        // other exception type.
        val playerException = (exception as? VHXLiveStreamPlaybackFailedException)?.wrappedPlayerException
        val isLiveException = exception is VHXLiveStreamPlaybackFailedException
        val playbackInfo = fragment.playbackControlsGlue?.playbackInfo
        // An error that arrives while the playback info reports a live stream is dropped unless it
        // is wrapped as a live failure; when playbackInfo is null the comparison with true lets
        // the error through.
        if (playbackInfo?.isLive != true || isLiveException) {
            if (exception is ForbiddenException || playerException is ForbiddenException) {
                fragment.context?.let { context ->
                    (fragment.activity as? TvHomeActivity)?.subscriptionHandler?.also {
                        SubscriptionManager(context, it).apply {
                            // The result arrives in a callback, and only a completed NEED_RENEW
                            // status acts; any other status or a failed lookup leaves playback as
                            // it is.
                            isSubscriber(VHXApplication.preferences.userEmail) { result ->
                                if (result is Result.Completed && result.value == NEED_RENEW) {
                                    // Sign-in-only brands get the expired message, while the
                                    // others are offered the gate instead.
                                    if (Branded.signInOnly) {
                                        SubscriptionManager.showSubscriptionExpiredMessage(context)
                                    } else {
                                        fragment.showIasGateIfPossible()
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (exception != null && isSubtitlesRelated(exception)) {
                // Clear selected subtitles to this video
                fragment.playbackControlsGlue?.let { controlsGlue ->
                    controlsGlue.playbackInfo?.let { playbackInfo ->
                        // Clear selected subtitle when some error occurred
                        VHXApplication.preferences.setTextTrackId(playbackInfo.videoId, null)

                        VHXApplication.showToast(R.string.video_player_load_subtitles_error)

                        // Playback restarts with the same video info now that no text track is
                        // stored, so it resumes without subtitles.
                        fragment.model.currentVideoInfo?.let {
                            fragment.startPlayback(it) { }
                        }
                    }
                }
            } else {
                // The DRM path is chosen by the exception's cause, not by the exception itself.
                if (exception?.cause is MediaCodec.CryptoException) {
                    AnalyticsClient.logException(exception)
                    // This is true only when the fragment has a context, and the dialog's callback
                    // closes the fragment.
                    val handled = fragment.context?.let { context ->
                        (exception?.cause as? MediaCodec.CryptoException)?.let {
                            showErrorDialog(it, context) { fragment.finishFragment() }
                            true
                        }
                    } ?: false
                    // With no context to host a dialog, a toast reports the error and the fragment
                    // closes right away.
                    if (!handled) {
                        VHXApplication.showToast(R.string.video_player_drm_unknown_error_description_text)
                        fragment.finishFragment()
                    }
                } else {
                    AnalyticsClient.logException(exception)
                    fragment.unrecoverableError()
                }
            }
        }
    }
}
