/*
 * Runs a video's detail screen, from its arguments bundle to playback on the activity's shared
 * player. loadNewVideo reads the bundle, resets the player and fetches the video, then passes each
 * emission to SetupVideoAction and the Setup actions that fill the views. The play button goes
 * through dispatchAuthorizedAction, which asks the home activity for the player with
 * StartPlayerAction; setupPlayer then joins that player's listener and controls to this screen.
 * goToVideo pushes the shown video on videoHistoryBackStack before loading the next one, and that
 * stack drives the controls' previous button. Pending work is held in disposables,
 * playbackRequestDisposable and timeoutHandler, and resetPlayer and onDestroyView drop all three.
 */
package tv.vhx.video

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import java.util.Stack
import tv.vhx.ModalBaseFragment
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.video.Video
import tv.vhx.branded.brandedProductApiClient
import tv.vhx.comment.CommentsView
import tv.vhx.permission.PermissionManager
import tv.vhx.ui.subscription.LaunchAnimation
import tv.vhx.ui.subscription.LaunchOptions
import tv.vhx.video.playback.VHXPlayerService
import tv.vhx.video.playback.VHXVideoPlayer

/**
 * A video's screen: the player over the video's title, description, tags, cast, comments and the
 * videos that come next in its collection. Playback starts through the activity's
 * [VHXPlayerService] for a user who may watch the video, else the subscription gate opens.
 */
class VideoDetailFragment : ModalBaseFragment() {

    /**
     * dispatchAuthorizedAction checks the video's permission before it runs any of these; PLAYBACK
     * is the one value.
     */
    enum class AuthorizedAction { PLAYBACK }

    /**
     * A getter, so each access reads brandedProductApiClient again rather than keeping one client.
     */
    val productApiClient get() = VimeoOTTApiClient.brandedProductApiClient

    /**
     * Set by each emission of loadNewVideo's request and left in place until the next video
     * arrives; it is null before the first load, so the methods that need it return early.
     */
    var video: Video? = null
        private set
    /**
     * Read from VIDEO_ID by loadNewVideo and 0 before that. currentTrackInfo uses this rather than
     * video, so the track asked for matches the requested video even before its data arrives.
     */
    private var videoId = 0L
    /**
     * From PARENT_ID; a missing or negative value becomes null. getParentCollectionId falls back
     * to this when the video names no up-next collection of its own.
     */
    private var upNextCollectionId: Long? = null

    var player: VHXVideoPlayer? = null
    /** The player while it plays on a cast device. */
    val castManager: VHXVideoPlayer? get() = player?.takeIf { it.isCasting }
    val isConnectedToChromecast: Boolean get() = castManager != null
    /**
     * Built anew on each read. For example, videoId 42 and a video whose upNextCollection id is 7
     * give TrackInfo(42, 7); before the video loads, the collection comes from upNextCollectionId.
     */
    val currentTrackInfo: VHXPlayerService.TrackInfo get() = VHXPlayerService.TrackInfo(videoId, getParentCollectionId(video))
    /**
     * resetPlayer and onDestroyView dispose this, so a playback start still pending cannot land on
     * a newer video or on a closed screen.
     */
    var playbackRequestDisposable: Disposable? = null

    var autoPlay = false
    var shouldGoFullscreen = false
    /**
     * Set from TRAILER on each load. While it is true, onBackPressed does not leave fullscreen and
     * closes the screen instead.
     */
    var fixedFullscreenMode = false
        private set
    /**
     * loadNewVideo sets this to the same value as fixedFullscreenMode.
     */
    var hideTopControls = false
        private set
    /**
     * dispatchAuthorizedAction clears cancelLoading and ended and sets isLoadingVideo at the start
     * of each attempt; resetPlayer clears started and isLoadingVideo.
     */
    var cancelLoading = false
    var started = false
    var isLoadingVideo = false
    var ended = false
    var shouldGoToNextVideo = false

    /**
     * Runs its callbacks on the main thread. resetPlayer and onDestroyView remove every callback
     * posted to it, so a timeout cannot fire for a video that is no longer loaded.
     */
    val timeoutHandler = Handler(Looper.getMainLooper())
    /**
     * In milliseconds, so 30 seconds.
     */
    val startPlaybackTimeout = 30_000L

    /** The videos played before this one here, with the collection each was played from. */
    val videoHistoryBackStack = Stack<Pair<Long, Long?>>()
    /**
     * Created in onCreateView. Its details page owns the comment box and the text views that the
     * Setup actions fill.
     */
    var videoPagerAdapter: VideoPagerAdapter? = null
        private set

    var videoWrapper: View? = null
    var videoPlayerContainer: FrameLayout? = null
    var videoTopBar: VHXVideoActionBar? = null
    var videoErrorView: TextView? = null
    var outerSeekBar: SeekBar? = null
    var commentBox: CommentsView? = null
    private var playButton: View? = null
    private var pager: ViewPager? = null

    /**
     * Cleared rather than disposed in onDestroyView, because a cleared CompositeDisposable still
     * accepts new requests if the view is created again.
     */
    private val disposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflate(inflater, R.layout.fragment_video_detail, container)
        view?.run {
            videoWrapper = findViewById(R.id.video_wrapper)
            videoPlayerContainer = findViewById(R.id.video_player_container)
            videoTopBar = findViewById(R.id.video_top_bar)
            videoErrorView = findViewById(R.id.video_error_view)
            outerSeekBar = findViewById(R.id.outer_seek_bar)
            playButton = findViewById(R.id.video_play_button)
            pager = findViewById(R.id.video_pager)
        }
        // The adapter must exist before commentBox is read on the next line and before
        // onViewCreated runs loadNewVideo.
        videoPagerAdapter = VideoPagerAdapter(this).also { pager?.adapter = it }
        // The comment box comes from the adapter's details page, not from the fragment's own
        // layout.
        commentBox = videoPagerAdapter?.commentsView
        // The button fades out at once. When the user may not watch, dispatchAuthorizedAction
        // shows it again and opens the subscription gate.
        playButton?.setOnClickListener {
            hidePlayButton(animate = true)
            dispatchAuthorizedAction(AuthorizedAction.PLAYBACK)
        }
        videoTopBar?.onActionListener = ::onAction
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The first video loads only once the view exists, because loadNewVideo and its setup
        // actions write to views.
        arguments?.let { loadNewVideo(it) }
    }

    override fun onDestroyView() {
        // Requests and timeouts stop first so that no callback reaches views that are being torn
        // down.
        disposables.clear()
        playbackRequestDisposable?.dispose()
        timeoutHandler.removeCallbacksAndMessages(null)
        // The player belongs to the service and can be attached to another container later, so its
        // view is taken out of this layout.
        player?.let { (it.view.parent as? ViewGroup)?.removeView(it.view) }
        player?.reset() // the closed screen's video stops and sends its controls no more updates
        super.onDestroyView()
    }

    /** Shows the video named by [args] (see [newInstance]) in place of the one shown. */
    fun loadNewVideo(args: Bundle) {
        // Passing the fragment's own bundle, as onViewCreated and onAuthenticateStateChanged do,
        // leaves arguments as they are. A new bundle from goToVideo replaces them, so a later
        // reload shows the new video.
        if (arguments !== args) arguments = args
        videoId = args.getLong(VIDEO_ID)
        // getLong returns -1 when the key is absent. No PARENT_ID gives -1 and so null; PARENT_ID
        // 12 gives 12.
        upNextCollectionId = args.getLong(PARENT_ID, -1).takeIf { it >= 0 }
        fixedFullscreenMode = args.getBoolean(TRAILER, false)
        hideTopControls = fixedFullscreenMode
        // The old video stops and the thumbnail and play button return before the new video's data
        // arrives.
        resetPlayer()
        hideErrorMessage()
        AnalyticsClient.sendScreenEvent(Screen.VIDEO_DETAIL, upNextCollectionId, videoId)
        // The subscriber below can run more than once. This local is shared across those runs and
        // tells SetupVideoAction whether it is handling the first emission.
        var firstEmission = true
        // The result is observed on the main thread because the setup actions write to views. An
        // error shows the error view together with the play button.
        productApiClient.video(videoId).get()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = { showErrorMessage() }) { video ->
                this.video = video
                val titleAction = SetupTitleAction(this)
                SetupVideoAction(
                    this, video, args, titleAction, firstEmission, SetupTopBar(this, args), SetupSubtitleAction(this),
                    SetupTagsAction(this), SetupDescriptionAction(this), SetupCastAndCrewAction(this), SetupThumbnailAction(this)
                ).invoke()
                firstEmission = false
            }
            .addTo(disposables)
    }

    /** Plays video [id] here, keeping the current one to go back to. */
    fun goToVideo(id: Long, upNextCollectionId: Long?, isGoingAutomaticallyToAnotherVideo: Boolean = false) {
        // Pushes the video that is shown, not the one requested, so nothing is pushed while the
        // first video is still loading.
        video?.let { videoHistoryBackStack.push(Pair(it.id, getParentCollectionId(it))) }
        // The new bundle always asks for autoplay. It asks for fullscreen only when the jump is
        // automatic and the player is fullscreen now.
        loadNewVideo(Bundle().apply {
            putLong(VIDEO_ID, id)
            upNextCollectionId?.let { putLong(PARENT_ID, it) }
            putBoolean(AUTOPLAY, true)
            putBoolean(FULLSCREEN, isGoingAutomaticallyToAnotherVideo && isFullscreen())
        })
    }

    /**
     * The video's own up-next collection comes first. A video in collection 7, loaded with
     * PARENT_ID 3, gives 7; with no collection it gives 3; with neither it gives null.
     */
    fun getParentCollectionId(video: Video?): Long? = video?.upNextCollection?.id ?: upNextCollectionId

    /** Playback for a user who may watch the video; the subscription gate for one who may not. */
    fun dispatchAuthorizedAction(action: AuthorizedAction) {
        val video = video ?: return
        when (action) {
            // The loading flags are reset for this attempt before the service is requested.
            AuthorizedAction.PLAYBACK -> if (PermissionManager.hasPermission(video)) {
                isLoadingVideo = true
                cancelLoading = false
                ended = false
                // Nothing happens if the fragment is not hosted by a home activity.
                homeActivity?.requestVHXPlayerService(StartPlayerAction(videoPlayerContainer, this))
            } else {
                showPlayButton()
                homeActivity?.launchSubscriptionGateIfNeeded(true, LaunchOptions(launchAnimation = LaunchAnimation.SLIDE))
            }
        }
    }

    /** Joins the player to this screen once it was handed out. */
    fun setupPlayer() {
        val player = player ?: return
        player.listener = VhxVideoPlayerListenerImpl(this)
        player.controls?.listener = VimeoPlayerControlsListener(this)
        // Next is offered when the up-next list has items, and previous when the back stack holds
        // a video. loadUpNextAndSetupPager sets hasNextMedia again when the list arrives later.
        player.controls?.hasNextMedia = !videoPagerAdapter?.upNextItems.isNullOrEmpty()
        player.controls?.hasPreviousMedia = videoHistoryBackStack.isNotEmpty()
    }

    /** Back to the thumbnail and its play button. */
    fun resetPlayer() {
        // The pending request and the timeouts go before the player stops, so neither of them can
        // start it again.
        playbackRequestDisposable?.dispose()
        timeoutHandler.removeCallbacksAndMessages(null)
        player?.reset()
        started = false
        isLoadingVideo = false
        hideVideoWrapper()
        showPlayButton()
    }

    fun setPlayWhenReady(playWhenReady: Boolean) {
        player?.setPlayWhenReady(playWhenReady)
    }

    /** Playback started while the screen is no longer shown: it stops. */
    fun stopPlaybackIfNeeded() {
        // A screen that is no longer added, or is being removed, pauses the player instead of
        // leaving it playing.
        if (!isAdded || isRemoving) setPlayWhenReady(false)
    }

    /**
     * Gives false when not casting, because a null castManager never matches videoId.
     */
    fun isVideoPlayingOnChromecast(videoId: Long) = castManager?.playbackInfo?.videoId == videoId

    fun isFullscreen() = player?.isFullscreen == true

    /** A detail screen with nothing playing is collapsed. */
    fun isCollapsed() = player?.playbackInfo == null

    fun refreshLayout(fullscreen: Boolean) {
        // Fullscreen hides the pager and stretches the wrapper to fill its parent; otherwise the
        // wrapper goes back to video_player_height.
        pager?.visibility = if (fullscreen) View.GONE else View.VISIBLE
        // The layout params are assigned again so the wrapper lays itself out with the new height.
        videoWrapper?.layoutParams = videoWrapper?.layoutParams?.apply {
            height = if (fullscreen) ViewGroup.LayoutParams.MATCH_PARENT else resources.getDimensionPixelSize(R.dimen.video_player_height)
        }
    }

    fun showVideoWrapper() {
        videoPlayerContainer?.visibility = View.VISIBLE
        view?.findViewById<View>(R.id.video_thumbnail)?.visibility = View.GONE
    }

    fun hideVideoWrapper() {
        // INVISIBLE keeps the container's space in the layout while the thumbnail shows in its
        // place.
        videoPlayerContainer?.visibility = View.INVISIBLE
        view?.findViewById<View>(R.id.video_thumbnail)?.visibility = View.VISIBLE
    }

    fun showPlayButton() {
        playButton?.visibility = View.VISIBLE
    }

    fun hidePlayButton(animate: Boolean) {
        // The fade ends in a second call that hides the button and restores alpha to 1, so the
        // next showPlayButton shows it fully opaque.
        if (animate) playButton?.animate()?.alpha(0f)?.withEndAction { hidePlayButton(false) }
        else playButton?.apply { visibility = View.GONE; alpha = 1f }
    }

    fun showErrorMessage(ex: Exception? = null) {
        videoErrorView?.visibility = View.VISIBLE
        // Any error leaves the play button on screen for another try.
        showPlayButton()
    }

    fun hideErrorMessage() {
        videoErrorView?.visibility = View.GONE
    }

    fun setupCommentBox() {
        val video = video ?: return
        // When commenting is off, the box is hidden and nothing is loaded.
        commentBox?.visibility = if (video.isCommentingEnabled) View.VISIBLE else View.GONE
        if (video.isCommentingEnabled) commentBox?.load(video.id)
    }

    /** Fills the up-next page with the videos after this one in its collection, then runs [onLoaded]. */
    fun loadUpNextAndSetupPager(onLoaded: () -> Unit) {
        // onLoaded runs on every path after this check, including when there is no collection and
        // when the request fails, so the caller still gets its callback.
        val video = video ?: return
        val collectionId = getParentCollectionId(video)
        if (collectionId == null) {
            videoPagerAdapter?.setUpNext(emptyList())
            onLoaded()
            return
        }
        val collection = productApiClient.collection(collectionId)
        // Fetches the collection, then only the first page of its items, and pairs the two.
        collection.get().flatMap { c -> collection.items().firstOrError().map { page -> c to page.items } }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = { videoPagerAdapter?.setUpNext(emptyList()); onLoaded() }) { (c, items) ->
                val videos = items.filterIsInstance<Video>().onEach { it.upNextCollection = c }
                // Keeps the videos after the current one. Items [a, b, c, d] with b current give
                // index 1, drop 2, and [c, d]; if the current video is not on the page, index -1
                // gives drop 0 and all items stay.
                videoPagerAdapter?.setUpNext(videos.drop(videos.indexOfFirst { it.id == video.id } + 1))
                player?.controls?.hasNextMedia = !videoPagerAdapter?.upNextItems.isNullOrEmpty()
                onLoaded()
            }
            .addTo(disposables)
    }

    /** Signing in or out can change what the viewer may watch: the video is shown again. */
    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) {
        // Reloads only when a view exists, because loadNewVideo writes to views.
        if (view != null) arguments?.let { loadNewVideo(it) }
    }

    override fun onBackPressed(): Boolean {
        // Back first leaves fullscreen, unless this is a trailer's fixed fullscreen.
        if (isFullscreen() && !fixedFullscreenMode) {
            player?.toggleFullscreen()
            return true
        }
        // Called by the home screen's back (and on a decryption error): the detail screen closes itself.
        parentFragmentManager.popBackStack()
        return true
    }

    /**
     * Minimize goes through the activity's back handling. Share sends the video's site link as
     * plain text, with the video's name as the chooser title. Forbidden opens the subscription
     * gate, and every other action does nothing here.
     */
    private fun onAction(action: VHXVideoActionBar.Action) {
        when (action) {
            is VHXVideoActionBar.Action.Minimize -> activity?.onBackPressed()
            is VHXVideoActionBar.Action.Share -> video?.links?.site?.href?.let { url ->
                startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, url), video?.name))
            }
            is VHXVideoActionBar.Action.Forbidden ->
                homeActivity?.launchSubscriptionGateIfNeeded(true, LaunchOptions(launchAnimation = LaunchAnimation.SLIDE))
            else -> Unit
        }
    }

    companion object {
        /**
         * Keys of the arguments bundle. AUTOPLAY and FULLSCREEN are internal so other classes in
         * the module can read them.
         */
        const val VIDEO_ID = "VideoDetail.videoId"
        private const val PARENT_ID = "VideoDetail.parentId"
        internal const val AUTOPLAY = "VideoDetail.autoplay"
        internal const val FULLSCREEN = "VideoDetail.fullscreen"
        private const val TRAILER = "VideoDetail.trailer"

        /** [shouldAutoplay] asks for playback in fullscreen at once. */
        fun newInstance(videoId: Long, parentId: Long? = null, shouldAutoplay: Boolean = false) = VideoDetailFragment().apply {
            // Keys for a missing parent or for no autoplay are left out, so loadNewVideo's
            // defaults apply to them.
            arguments = Bundle().apply {
                putLong(VIDEO_ID, videoId)
                parentId?.let { putLong(PARENT_ID, it) }
                if (shouldAutoplay) {
                    putBoolean(AUTOPLAY, true)
                    putBoolean(FULLSCREEN, true)
                }
            }
        }

        /** A trailer plays at once in fullscreen, without the screen's own controls. */
        fun newInstanceForTrailer(videoId: Long) = newInstance(videoId, null, true).apply {
            arguments?.putBoolean(TRAILER, true)
            arguments?.putBoolean("VideoDetail.noWatchlist", true)
        }
    }
}
