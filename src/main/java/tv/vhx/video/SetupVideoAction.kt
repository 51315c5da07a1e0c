package tv.vhx.video

import android.os.Bundle
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.Video
import tv.vhx.permission.PermissionManager

/**
 * Applies a loaded video to the detail screen; it may run once per emission, with firstEmission
 * gating one-time setup.
 */
internal class SetupVideoAction(
    private val fragment: VideoDetailFragment,
    private val video: Video,
    private val args: Bundle?,
    private val setupTitle: SetupTitleAction,
    private val firstEmission: Boolean,
    private val setupTopBar: SetupTopBar,
    private val setupSubtitle: SetupSubtitleAction,
    private val setupTags: SetupTagsAction,
    private val setupDescription: SetupDescriptionAction,
    private val setupCastAndCrew: SetupCastAndCrewAction,
    private val setupThumbnail: SetupThumbnailAction,
) : () -> Unit {
    /**
     * Order matters: autoPlay must be settled before shouldGoFullscreen, and both before playback
     * dispatch below.
     */
    override fun invoke() {
        // Set userHasPermission
        val userHasPermission = PermissionManager.hasPermission(video)
        // Save autoplay
        fragment.autoPlay = userHasPermission &&
                (args?.getBoolean(VideoDetailFragment.AUTOPLAY, VHXApplication.preferences.autoplay) ?: false)
        // Force autoplay if this is casting
        fragment.autoPlay =
            fragment.autoPlay || fragment.isVideoPlayingOnChromecast(video.id)
        // There are two flags to decide wether it needs to go to fullscreen
        fragment.shouldGoFullscreen = fragment.autoPlay &&
                ((args?.getBoolean(
                    VideoDetailFragment.FULLSCREEN,
                    false
                ) ?: false) &&
                        !fragment.isConnectedToChromecast)

        // update title
        setupTitle(video)
        // Skip the next part if we already did this
        // (since onEmission can be called multiple times)
        if (firstEmission) {
            // Setup vod top controls
            setupTopBar(video)
            // The comment box and pager are set up only once; later emissions refresh just the
            // title.
            fragment.setupCommentBox()
            // Subtitle, tags, description and cast are filled only after up-next loads, inside the
            // callback.
            fragment.loadUpNextAndSetupPager {
                // Setup video info fields
                setupSubtitle(video)
                setupTags(video)
                setupDescription(video)
                setupCastAndCrew(video)
            }

            // Show video thumbnail if UI is not fixed to fullscreen
            if (!fragment.fixedFullscreenMode) {
                // Fixed fullscreen skips the thumbnail because playback starts immediately.
                setupThumbnail(video)
            }

            // Play video if fixed to fullscreen or autoplay
            if (fragment.fixedFullscreenMode || fragment.autoPlay) {
                // Hidden without animation since the play button should never visibly appear
                // during autoplay.
                fragment.hidePlayButton(animate = false)
                fragment.dispatchAuthorizedAction(VideoDetailFragment.AuthorizedAction.PLAYBACK)
            } else if (args?.getBoolean(VideoDetailFragment.FULLSCREEN, false) == true &&
                !userHasPermission
            ) {
                // Fullscreen requested without permission still dispatches PLAYBACK, so the
                // authorization flow runs instead of silently doing nothing.
                fragment.dispatchAuthorizedAction(VideoDetailFragment.AuthorizedAction.PLAYBACK)
            }
        }
    }
}
