/*
 * Relays player control events to a VideoDetailFragment, reading and changing its player, pager
 * adapter, top bar, seek bar and flags such as ended, started and shouldGoToNextVideo. For
 * subtitles, the saved track is applied when tracks become available, and the CC button opens a
 * single-choice dialog whose handlers share one SubtitleSelectionState. A subtitle-related error
 * clears the saved track and reloads the video at the current time. Navigation moves forward to
 * the head of upNextItems and back by popping videoHistoryBackStack. End-of-video cleanup posts a
 * ResetPlayStateRunnable to the UI thread.
 */
package tv.vhx.video

import androidx.appcompat.app.AlertDialog
import com.valrebex.player.controls.ContinuousPopupView
import com.valrebex.player.controls.VimeoPlayerControls
import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.live.VHXLiveStreamPlaybackFailedException
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.video.Video
import tv.vhx.extension.hideThumb
import tv.vhx.extension.isInPictureInPictureMode
import tv.vhx.extension.showThumb
import tv.vhx.ui.subscription.LaunchAnimation
import tv.vhx.ui.subscription.LaunchOptions
import tv.vhx.util.download.isSubtitlesRelated
import tv.vhx.util.imaging.ImageHelper

// -------------------------------------------------------------------------------------------------
// region Vimeo Player Controls Listener
// -------------------------------------------------------------------------------------------------

class VimeoPlayerControlsListener(
    val fragment: VideoDetailFragment
) : VimeoPlayerControls.VimeoPlayerControlsListener {

    override fun setupContinuousPopupForNextMedia(continuousPopupView: ContinuousPopupView) {
        // The popup is filled only when at least one up-next item exists; with none, the popup is
        // left as it is.
        fragment.videoPagerAdapter?.upNextItems?.firstOrNull()?.let { video ->
            continuousPopupView.title = video.name
            ImageHelper.load(
                continuousPopupView.thumbnailImageView,
                video.thumbnail?.small
            )

            // The handler is given this listener and the popup it updates.
            continuousPopupView.setOnRemainingTimeUpdatedListener(
                RemainingTimeUpdatedHandler(
                    this,
                    continuousPopupView
                )
            )
        }
    }

    override fun onSubtitlesAvailable() {
        // A track is chosen only when both the video id and the playbackInfo are present;
        // otherwise the current selection stays.
        fragment.video?.id?.let { videoId ->

            fragment.player?.playbackInfo?.let { playbackInfo ->

                val recommendedTextTrack =
                    fragment.player?.textTracks?.find { textTrack -> textTrack.isClosedCaption }
                // The preferences pick the track from the video id, the subtitles in playbackInfo
                // and the first closed-caption track, which is null when none is captioned.
                fragment.player?.selectedTextTrackId =
                    VHXApplication.preferences.getTextTrackId(
                        videoId,
                        playbackInfo.subtitles,
                        recommendedTextTrack
                    )
            }
        }
    }

    /**
     * Invoked when the CC button is pressed in the player.
     */
    override fun onSubtitlesButtonPressed() {
        // The dialog is skipped when the fragment has no context.
        val context = fragment.context ?: return

        val choices = mutableListOf<String>()
        val disableOptionText = VHXApplication.getString(R.string.video_player_dialog_select_subtitle_disable_option_text)
        // The disable option is put first, so dialog index 0 means no subtitles and track i
        // appears at index i + 1.
        choices.add(disableOptionText)

        val videoId = fragment.video?.id ?: return
        val textTracks = fragment.player?.textTracks ?: return
        for (track in textTracks) {
            choices.add(track.name)
        }

        val recommendedTextTrack =
            fragment.player?.textTracks?.find { textTrack -> textTrack.isClosedCaption }

        val selectedTrackId =
            fragment.player?.playbackInfo?.let { playbackInfo ->
                VHXApplication.preferences.getTextTrackId(
                    videoId,
                    playbackInfo.subtitles,
                    recommendedTextTrack
                )
            }

        // indexOfFirst gives -1 when no track matches the stored id.
        val selectedTextTrackIndex = textTracks.indexOfFirst { textTrack -> textTrack.id == selectedTrackId }
        // Example: no match gives -1 + 1 = 0, the disable option; a match at track 2 gives index
        // 3.
        val currentIndex = selectedTextTrackIndex + 1

        // The choice handler and the dismiss handler both get this one state object and the same
        // starting index.
        val stateObject = SubtitleSelectionState(textTracks, choices, videoId, context, this)

        val builder = AlertDialog.Builder(context, R.style.ThemedDialog)
        builder.setTitle(R.string.video_player_dialog_select_subtitle_title_text)
        builder
            .setSingleChoiceItems(
                choices.toTypedArray(),
                currentIndex,
                SubtitleChoiceHandler(
                    currentIndex,
                    stateObject,
                    choices,
                    videoId,
                    context,
                    this
                )
            )

        builder.setOnDismissListener(
            SubtitleDismissHandler(
                currentIndex,
                stateObject,
                choices,
                videoId,
                context,
                this
            )
        )

        builder.show()
    }

    override fun onVideoEnded(hasEnded: Boolean, playNext: Boolean) {
        // The auto-advance wish is stored on every call, even when the end was already handled.
        fragment.shouldGoToNextVideo = playNext

        // The ended flag makes the end handling run only once until something else clears it.
        if (!fragment.ended) {
            fragment.ended = true

            // In picture-in-picture mode only the flags change; no reset, navigation or exit
            // happens.
            if (!fragment.isInPictureInPictureMode()) {

                fragment.video?.let { video ->
                    resetPlayState(video)
                }

                // isNullOrEmpty also treats a null adapter as having no next item, so the player
                // resets instead.
                if (fragment.shouldGoToNextVideo && !fragment.videoPagerAdapter?.upNextItems.isNullOrEmpty()) {
                    goToNextMedia()
                } else {
                    // In fixed fullscreen mode the controls stay visible, and the screen is left
                    // through a back press further down.
                    if (!fragment.fixedFullscreenMode) {
                        fragment.player?.controls?.hideAllControls()
                    }
                    fragment.started = false
                    fragment.resetPlayer()
                    // Fullscreen is switched off before any back press.
                    if (fragment.isFullscreen()) {
                        fragment.player?.toggleFullscreen()
                    }
                    if (fragment.fixedFullscreenMode) {
                        fragment.activity?.onBackPressed()
                    }
                }
            }
        }
    }

    override fun onFullscreen(fullscreen: Boolean) {
        fragment.refreshLayout(fullscreen)
        fragment.commentBox?.hideKeyboard()
    }

    override fun goToNextMedia() {
        // Only the first up-next item is used; an empty or null list makes this a no-op.
        val video = fragment.videoPagerAdapter?.upNextItems?.getOrNull(0) ?: return
        fragment.goToVideo(
            id = video.id,
            upNextCollectionId = video.upNextCollection?.id,
            isGoingAutomaticallyToAnotherVideo = true
        )
    }

    override fun goToPreviousMedia() {
        // Each back-stack entry pairs a video id with its up-next collection id; an empty stack
        // makes this a no-op.
        if (fragment.videoHistoryBackStack.isEmpty()) return
        val previousVideo = fragment.videoHistoryBackStack.pop()
        fragment.goToVideo(
            id = previousVideo.first,
            upNextCollectionId = previousVideo.second
        )
    }


    override fun onControlsVisibilityChanged(isShowing: Boolean) {
        val isAd = fragment.player?.isDisplayingAd == true
        val isLive = fragment.video?.isLiveStream == true

        // The top bar shows when the controls are showing outside picture-in-picture; otherwise it
        // shows only while the error view is displayed. For example, hidden controls with an error
        // shown still give true.
        val setVisible =
            if (fragment.isInPictureInPictureMode() || !isShowing) {
                fragment.videoErrorView?.isShown == true
            } else {
                true
            }

        // The minimize button appears in fixed fullscreen mode or when not fullscreen.
        fragment.videoTopBar?.setMinimizeButtonVisible(setVisible && (fragment.fixedFullscreenMode || !fragment.isFullscreen()))
        fragment.videoTopBar?.setActionButtonsVisible(setVisible && !isAd)
        // The title shows only for live streams in fullscreen with no ad.
        fragment.videoTopBar?.setTitleVisible(setVisible && isLive && fragment.isFullscreen() && !isAd)
        fragment.outerSeekBar.let {
            // The seek bar thumb is hidden in picture-in-picture, while the controls are hidden,
            // while loading, or for live streams.
            if (fragment.isInPictureInPictureMode() || !isShowing || fragment.isLoadingVideo || isLive) {
                it?.hideThumb()
            } else {
                it?.showThumb()
            }
        }
    }

    override fun onError(ex: Exception) {

        val activePlayer = fragment.player
        // Whether playback is live comes from playbackInfo, not from the video model.
        val livePlayback = activePlayer?.playbackInfo?.isLive == true

        if (livePlayback && ex !is VHXLiveStreamPlaybackFailedException) {
            /**
             * During live playback only live stream playback failures are handled;
             * other player errors are ignored.
             */
            return
        }

        // Every error that reaches this point is logged, including ones recovered below.
        AnalyticsClient.logException(ex)

        // A 403 is detected by a substring of the message. There is no return, so the subtitle
        // check and the error message still follow.
        if(ex.message?.contains("403") == true) {
            fragment.videoTopBar?.setMinimizeButtonVisible(true)
            fragment.homeActivity?.launchSubscriptionGateIfNeeded(true, LaunchOptions(launchAnimation = LaunchAnimation.SLIDE))
            fragment.homeActivity?.requestVHXPlayerService(OnErrorServiceRequest)
        }

        /*
        * Check if this throwable is related to subtitles. If it is, switch to no subtitles
        * */

        if (ex.isSubtitlesRelated()) {

            // With no playbackInfo this block is skipped and the normal error message is shown.
            activePlayer?.playbackInfo?.let { playbackInfo ->
                VHXApplication.preferences.setTextTrackId(playbackInfo.videoId, null)

                VHXApplication.showToast(R.string.video_player_load_subtitles_error)

                // The same playbackInfo is rebuilt to start at the current timecode, so playback
                // resumes where it failed.
                val newPlaybackInfo = PlaybackInfo.Builder(playbackInfo)
                    .setInitialTime(activePlayer.currentTimecode)
                    .build()

                activePlayer.loadVideo(newPlaybackInfo)
                activePlayer.startPlayback()
                // Returning here keeps the error message from showing after a recovered subtitle
                // failure.
                return
            }
        }

        // Reached by every error not recovered through the subtitle reload, including 403 errors.
        fragment.showErrorMessage(ex)
    }

    // -------------------------------------------------------------------------
    // region Internal Functions
    // -------------------------------------------------------------------------

    fun resetPlayState(video: Video) {
        // With no attached activity the runnable is never posted, and the play state is not reset.
        fragment.activity?.runOnUiThread(
            ResetPlayStateRunnable(
                this,
                video
            )
        )
    }

    // -------------------------------------------------------------------------
    // endregion
    // -------------------------------------------------------------------------
}
