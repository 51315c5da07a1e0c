/*
 * Configures the video detail fragment's top bar for a loaded video, and is invoked as a function
 * that takes the Video. It combines fragment flags (fixedFullscreenMode, hideTopControls,
 * shouldGoFullscreen) with optional Bundle args to decide which buttons are shown, enabled or
 * selected. It does nothing when the fragment has no top bar.
 */
package tv.vhx.video

import android.os.Bundle
import tv.vhx.api.models.video.Video
import tv.vhx.tvod.PurchaseManager

internal class SetupTopBar(
    private val fragment: VideoDetailFragment,
    private val args: Bundle?,
) : (Video) -> Unit {
    override fun invoke(video: Video) {
        fragment.videoTopBar?.let { videoTopBar ->
            videoTopBar.setTitle(video.name)
            val onLastPurchaseItems = PurchaseManager.isInLastPurchaseItems(video)
            videoTopBar.setWatchlistButtonEnabled(!fragment.fixedFullscreenMode && !onLastPurchaseItems)
            videoTopBar.setSyncButtonEnabled(!video.isLiveStream && !fragment.fixedFullscreenMode)
            videoTopBar.setMinimizeButtonVisible(fragment.fixedFullscreenMode || !fragment.shouldGoFullscreen)
            videoTopBar.setSyncButtonVisible(!fragment.hideTopControls && !video.isLiveStream)
            videoTopBar.setVideo(video, fragment.getParentCollectionId(video))
            // A null Bundle or a missing key gives true, because getBoolean without a default
            // returns false and is then negated; only an explicit true hides the watchlist button.
            val shouldAddVideoToWatchList = args?.getBoolean("VideoDetail.noWatchlist")?.not() ?: true
            if (!shouldAddVideoToWatchList || fragment.hideTopControls || fragment.fixedFullscreenMode) {
                videoTopBar.setWatchlistButtonVisible(false)
            } else {
                videoTopBar.setWatchlistButtonSelected(fragment.productApiClient.myListManager.isOnMyList(video))
            }
            val hideShare = args?.getBoolean("VideoDetail.hideShare", false) ?: false
            videoTopBar.setShareButtonEnabled(!hideShare && !onLastPurchaseItems)
            videoTopBar.setActionButtonsVisible(true)
        }
    }
}
