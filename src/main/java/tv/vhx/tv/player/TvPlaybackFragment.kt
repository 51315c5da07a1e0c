/*
 * Runs video playback for the TV app on top of Leanback: it builds a control glue around a player
 * adapter, loads videos through a view model, and shows an up next row under the transport
 * controls. In onCreate the view model is created from the fragment arguments and its video info
 * stream is subscribed; onViewCreated then builds the glue, because that needs the inflated video
 * frame. The fragment keeps a stack of earlier videos for "previous", and picks next or finish
 * when a video ends. It also handles the subscription gate result, gamepad triggers and skipping
 * ads with a confirm key. Every path that leaves playback goes through finishFragment.
 */
package tv.vhx.tv.player

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.app.PlaybackSupportFragment
import androidx.leanback.app.PlaybackSupportFragmentGlueHost
import androidx.leanback.media.PlaybackGlue
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseOnItemViewClickedListener
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.PlaybackTransportRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowPresenter
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.vhx.model.VHXVideoInfo
import com.valrebex.player.vhx.model.VHXVideoQuality

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

import java.util.Stack

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.video.Video
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.extension.addToContainer
import tv.vhx.extension.children
import tv.vhx.permission.PermissionManager
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.presenter.NoShadowListRowPresenter
import tv.vhx.tv.subscription.TvSubscriptionFragment
import tv.vhx.tv.utils.TypedArrayAdapter
import tv.vhx.util.Branded

/**
 * Leanback playback fragment hosting the video player, its transport controls and an
 * "up next" row.
 *
 *  - [TvPlaybackFragment]
 *    - Coordinates events between the UI, the viewmodel and [TvPlaybackControlGlue]
 *    - Host and displays errors, toasts, alerts, etc.
 *    - Host and coordinates navigation (history, up next)
 *    - Contains presenters/adapters for list row
 *
 *  - [TvPlaybackViewModel]
 *    - Provides the [VHXVideoInfo] to play and the up next videos
 */
class TvPlaybackFragment : PlaybackSupportFragment() {

  companion object {

    /**
     * Trigger hysteresis: a press counts above 0.50, and only a release with both triggers below
     * 0.45 re-arms it. So a trigger hovering around 0.48 neither fires again nor resets.
     */
    private const val GAMEPAD_TRIGGER_INTENSITY_ON = 0.50f
    private const val GAMEPAD_TRIGGER_INTENSITY_OFF = 0.45f

    /**
     * Request code for the subscription gate, matched in onActivityResult.
     */
    private const val IN_APP_GATE_REQUEST_CODE = 1000

    /*
     * Clicks the ad's on-screen skip button.
     */
    private const val CLICK_SKIP_BUTTON_WORKAROUND_JS =
        "javascript:try{ document.getElementsByClassName(\"videoAdUiSkipButton\")[0].click(); } catch (e) {}"

    /**
     * Argument keys that TvPlaybackViewModel.Factory reads back from the fragment arguments.
     */
    const val VIDEO_ID_EXTRA = "TvPlaybackFragment.videoId"
    const val COLLECTION_ID_EXTRA = "TvPlaybackFragment.collectionId"

    const val PLAYBACK_START_OVER = "TvPlaybackFragment.PlaybackStartOver"

    /**
     * Builds the fragment as TvPlaybackFragment(id, collectionId). The result target falls back to
     * parentFragment when none is given, and finishFragment reports RESULT_OK to it with
     * requestCode, which defaults to -1.
     */
    operator fun invoke(
        videoId: Long,
        collectionId: Long?,
        targetFragment: Fragment? = null,
        requestCode: Int = -1,
        startOver: Boolean = false
    ) = TvPlaybackFragment().apply {
        setTargetFragment(targetFragment ?: parentFragment, requestCode)
        arguments = Bundle().apply {
            putLong(VIDEO_ID_EXTRA, videoId)
            // A null collection is left out of the bundle, so the key is absent rather than
            // holding a placeholder.
            collectionId?.let { putLong(COLLECTION_ID_EXTRA, it) }
            putBoolean(PLAYBACK_START_OVER, startOver)
        }
    }
  }

  //region Dependencies

  internal lateinit var model: TvPlaybackViewModel

  /**
   * Holds the video info subscription and is cleared in onDestroy.
   */
  private val disposables = CompositeDisposable()

  /**
   * Latch for the gamepad trigger hysteresis, so one pull seeks only once.
   */
  private var gamepadTriggerPressed: Boolean = false

  /**
   * Created once in setupTransportControls and reused after that. Every playback call goes through
   * it null-safely, so they do nothing until it exists.
   */
  internal var playbackControlsGlue: TvPlaybackControlGlue? = null

  internal val upNextAdapter = TypedArrayAdapter<Video>(CardPresenter())

  /**
   * Lazy, so the same ListRow instance is added and later removed from the rows adapter; a new
   * instance would never match in remove.
   */
  private val upNextListRow: ListRow by lazy {
    ListRow(HeaderItem(0, VHXApplication.getString(R.string.item_details_tabs_up_next_text)), upNextAdapter)
  }

  // Previously played videos as (videoId, collectionId), appended to in loadVideo.
  internal val videoHistoryBackStack = Stack<Pair<Long, Long?>>()

  //endregion

  /**
   * Wrapper interface to glue callbacks
   *
   * @see PlaybackControlsListener
   */
  private val playbackControlsListener = PlaybackControlsListener(this)

  /**
   * Provides callbacks to UI which needs to know about the state of the video player.
   *
   * @see TvPlayerAdapter.InfoProvider
   */
  private val playbackControlsInfoProvider = object : TvPlayerAdapter.InfoProvider {

    /**
     * DASH H264 adaptive quality of the current video, if any.
     */
    override val quality: VHXVideoQuality?
      get() = model.currentVideoInfo
          ?.getAdaptiveQuality(VHXVideoInfo.AdaptiveType.DASH_H264)

    // Previous is offered only after loadVideo has pushed at least one entry.
    override fun hasPreviousMedia() = videoHistoryBackStack.isNotEmpty()

    override fun hasNextMedia() = model.hasUpNext
  }

  /**
   * Reacts to the end of the current video.
   */
  private val playerCallback = object : PlaybackGlue.PlayerCallback() {

    // The end of a video goes to notifyVideoEnded, which either advances or leaves playback.
    override fun onPlayCompleted(glue: PlaybackGlue) {
      super.onPlayCompleted(glue)
      notifyVideoEnded()
    }
  }

  /**
   * Looked up on the activity, so it is null whenever the fragment is detached or that view is
   * absent.
   */
  internal val liveNotStartedView: TextView?
    get() {
      return activity?.findViewById(R.id.tv_live_message)
    }


  //region Consumers

  private val videoInfoConsumer = VideoInfoConsumer(this)

  /**
   * Generic error from model's [videoInfoObservable]
   */
  private val throwableConsumer = object : Consumer<Throwable> {
    // Any stream error is logged, then the user sees a toast and the fragment closes.
    override fun accept(t: Throwable) {
      AnalyticsClient.logException(t)
      unrecoverableError()
    }
  }

  //endregion

  //region Fragment Lifecycle
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    backgroundType = PlaybackSupportFragment.BG_LIGHT

    // The factory gets the raw arguments, so the video id, collection id and start-over flag set
    // in invoke reach the view model.
    val factory = TvPlaybackViewModel.Factory(arguments)
    model = ViewModelProviders
        .of(this, factory)
        .get(TvPlaybackViewModel::class.java)

    setOnItemViewClickedListener(object : BaseOnItemViewClickedListener<Any> {
      override fun onItemClicked(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Any?
      ) {
        // Clicks on anything other than an up next card are ignored.
        val listRow = row as? ListRow ?: return
        if (listRow.adapter == upNextAdapter) {
          (item as? Video)?.let { loadVideo(it.id, it.upNextCollection?.id) }
        }
      }
    })
    // Delivered on the main thread because the consumer drives UI and the glue; the subscription
    // is kept in disposables.
    model.videoInfoObservable
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(videoInfoConsumer, throwableConsumer)
            .addToContainer(disposables)
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    // Inflates this fragment's own wrapper layout first. The superclass view is created next and
    // then nested inside it.
    val view = inflater.inflate(R.layout.fragment_tv_playback, container, false)
    val superclassView = super.onCreateView(inflater, container, savedInstanceState)

    // Hack for dock. Places a progress bar just below the controls dock
    superclassView?.findViewById<View>(R.id.playback_controls_dock)?.let { dock ->
      val dockIndex = (superclassView as? ViewGroup)?.indexOfChild(dock) ?: return@let
      // Starts invisible; progressBarManager shows and hides it. It goes in at dockIndex - 1,
      // clamped at 0, so it is drawn below the dock: a dock at index 3 puts the bar at 2, and a
      // dock at 0 puts it at 0.
      val progressBar = ProgressBar(
              (superclassView as ViewGroup).context,
              null, //no attrs
              android.R.attr.progressBarStyleLarge).apply {
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
          gravity = Gravity.CENTER
        }
        visibility = View.INVISIBLE
      }

      (superclassView as ViewGroup).addView(progressBar, maxOf(0, dockIndex -1))
      this@TvPlaybackFragment.progressBarManager.setProgressBarView(progressBar)
    }
    // Host the superclass view inside this layout's container
    view.findViewById<FrameLayout>(R.id.tv_playback_fragment_container)
        ?.addView(superclassView)

    // Returns the wrapper, not the superclass view, which now lives inside
    // tv_playback_fragment_container.
    return view
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Must run after the view exists, since it looks up video_frame in it.
    setupTransportControls()

    (adapter as? ArrayObjectAdapter)?.presenterSelector?.let {
      (it as? ClassPresenterSelector)?.addClassPresenter(ListRow::class.java, NoShadowListRowPresenter())
    }

    // Diffs the new list into the up next adapter. An empty list removes the row. The row is added
    // only when the rows adapter holds exactly one row, so repeated updates don't add it twice.
    model.getUpNextVideosLiveData().observe(this, Observer { videoList: List<Video>? ->
      videoList?.let { upNextVideos ->

        upNextAdapter.setItems(upNextVideos, UpNextDiffCallback())

        (adapter as? ArrayObjectAdapter)?.let { adapter ->
          if (upNextAdapter.size() == 0) {
            adapter.remove(upNextListRow)
          } else if (adapter.size() == 1) {
            adapter.add(adapter.size(), upNextListRow)
          }
        }
      }
    })
  }

  override fun onResume() {
    super.onResume()

    // The screen stays on only while the fragment is resumed; onPause clears the flag again.
    activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }

  override fun onPause() {
    super.onPause()

    // Pauses so playback doesn't continue behind another screen or while in the background.
    playbackControlsGlue?.pause()

    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }

  override fun onDestroy() {
    super.onDestroy()

    disposables.clear()
  }
  //endregion

  //region Activity Callbacks
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    // Only the subscription gate result is handled; any other request code is ignored.
    when(requestCode) {
      IN_APP_GATE_REQUEST_CODE -> {
        if (resultCode == Activity.RESULT_OK) {
          // After a successful gate the permission is checked again. If granted, the current video
          // restarts and all up next cards are rebound; otherwise the fragment closes, as it also
          // does on a cancelled gate.
          activity?.let { ctx -> PermissionManager.updatePermissionStatus(ctx) { hasPermission ->
            if (hasPermission) {
              model.currentVideoInfo?.let { startPlayback(it) }
              upNextAdapter.notifyItemRangeChanged(0, upNextAdapter.size())
            } else {
              finishFragment()
            }
          }}
        } else {
          finishFragment()
        }
      }
    }
  }
  //endregion

  /**
   * Forwards to the superclass only when the value changes.
   *
   * @param enabled
   */
  override fun setControlsOverlayAutoHideEnabled(enabled: Boolean) {
    // Skips the superclass call when the value is unchanged.
    if (enabled != isControlsOverlayAutoHideEnabled()) {
      super.setControlsOverlayAutoHideEnabled(enabled)
    }
  }

  //region Implementation

  private fun setupTransportControls() {

    // The player renders into video_frame, and without it nothing can play, so the fragment
    // reports an error and exits.
    val transportTarget = view
        ?.findViewById<FrameLayout>(R.id.video_frame)

    // This technically shouldn't happen
    if (transportTarget == null) {
      unrecoverableError()
      return
    }

    val playbackControlsAdapter = TvPlayerAdapter(transportTarget, playbackControlsInfoProvider)

    if (playbackControlsGlue == null) {

      // The glue is set up in this order: end-of-video callback, fragment host, auto-hiding
      // overlay, then playWhenPrepared so playback begins once the media is ready.
      playbackControlsGlue = TvPlaybackControlGlue(transportTarget, playbackControlsListener, playbackControlsAdapter).also {
        it.addPlayerCallback(playerCallback)
        it.host = PlaybackSupportFragmentGlueHost(this)
        it.host.setControlsOverlayAutoHideEnabled(true)

        (it.playbackRowPresenter as? PlaybackTransportRowPresenter)?.apply {
          // Buffered progress color
          setSecondaryProgressColor(Color.BLUE)
        }

        it.playWhenPrepared()
      }

    }
  }

  /**
   * Does nothing unless the glue, the subtitles and the text tracks are all present. Playback is
   * paused while the picker is open and resumed on dismiss only if it was playing.
   */
  internal fun subtitlesPressed() {
    val transportControl = playbackControlsGlue ?: return
    val subtitles = transportControl.playbackInfo?.subtitles ?: return
    val textTracks = transportControl.textTracks ?: return

    val wasPlaying = playbackControlsGlue?.isPlaying() ?: false
    if (wasPlaying) {
      playbackControlsGlue?.pause()
    }

    val ccTracks = ArrayList(textTracks.map { it.name })
    val initialCaptionTrack = textTracks.firstOrNull { it.isClosedCaption }
    // Index of the saved track for this video in the list shown. It is -1 when no track id
    // matches.
    val currentTextTrackIndex = textTracks.indexOfFirst {
      it.id == VHXApplication.preferences.getTextTrackId(
          model.currentVideoId,
          subtitles,
          initialCaptionTrack,
      )
    }

    val subtitlePicker = TvSubtitlePickerFragment()
    val args = Bundle()
    // The picker reads the preselected index and the track names from these argument keys.
    args.putInt("current_text_track_index", currentTextTrackIndex)
    args.putStringArrayList("text_track_array", ccTracks)
    subtitlePicker.arguments = args
    // Stores the chosen track id per video and applies it to the glue. An index outside the tracks
    // stores null.
    subtitlePicker.setSubtitleSelectedListener {
      VHXApplication.preferences.setTextTrackId(
          model.currentVideoId,
          textTracks.getOrNull(it)?.id
      )

      playbackControlsGlue?.selectTextTrack(it)
    }
    subtitlePicker.setOnDismissListener {
      if (wasPlaying) {
        playbackControlsGlue?.play()
      }
    }
    // The picker is placed in subtitle_picker_container on top of playback.
    GuidedStepSupportFragment.add(fragmentManager, subtitlePicker, R.id.subtitle_picker_container)
  }

  internal fun startPlayback(videoInfo: VHXVideoInfo, block: ((PlaybackInfo.Builder) -> Unit)? = null) {
    // A no-op until the glue exists. The optional block can adjust the PlaybackInfo.Builder.
    playbackControlsGlue?.startPlayback(videoInfo, block)
  }

  /**
   * Plays the next up next video when continuous playback is on, otherwise leaves playback.
   */
  private fun notifyVideoEnded() {
    // Auto-advance needs both an up next video and the continuous playback preference; otherwise
    // playback ends.
    if (model.hasUpNext && VHXApplication.preferences.continuousPlayback) {
      playbackControlsGlue?.next()
    } else {
      finishFragment()
    }
  }

  /**
   * Called when an up next item is clicked
   *
   * @param videoId
   * @param collectionId
   */
  internal fun loadVideo(videoId: Long, collectionId: Long?) {
    // The current video is pushed before switching, which makes hasPreviousMedia true.
    videoHistoryBackStack.push(Pair(model.currentVideoId, model.currentCollectionId))
    model.loadVideo(videoId, collectionId)
  }

  /*
   * Report the result to the target fragment and pop this fragment
   */
  internal fun finishFragment() {
    // Result for targets
    targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, null)
    // Pop for fragmentManager

    val manager = if (activity == null || activity?.isFinishing == true || isDetached) {
      // No pop when the activity is gone, finishing or detached; the target still got its result
      // above.
      null
    } else {
      fragmentManager
    }

    // Pop failures are logged instead of thrown, so closing never crashes playback.
    try {
      manager?.popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    } catch (e: Exception) {
      AnalyticsClient.logException(e)
      e.printStackTrace()
    }
  }

  /**
   * Shows the subscription gate, or the expired subscription message for logged in users
   * of sign-in only apps.
   */
  internal fun showIasGateIfPossible() {
    // Logged-in users of sign-in only apps get the expired message instead of the gate, and the
    // fragment closes when it is dismissed.
    if (VHXApplication.preferences.isLoggedIn && Branded.signInOnly) {
      context?.let { ctx ->
        SubscriptionManager.showSubscriptionExpiredMessage(ctx) {
          finishFragment()
        }
      }
      return
    }

    // Chooses the gate mode. A logged-in user gets RENEW; a logged-out user gets SIGN_IN if the
    // app is sign-in only without a restore button, otherwise START.
    val launchMode = when {
      VHXApplication.preferences.isLoggedIn -> TvSubscriptionFragment.LaunchMode.RENEW
      Branded.signInOnly && !Branded.hasRestoreButton -> {
        TvSubscriptionFragment.LaunchMode.SIGN_IN
      }
      else -> TvSubscriptionFragment.LaunchMode.START
    }

    // Sets the target so the gate's result returns to onActivityResult with
    // IN_APP_GATE_REQUEST_CODE.
    val fragment = TvSubscriptionFragment.newInstance(launchMode).also {
      it.setTargetFragment(this@TvPlaybackFragment, IN_APP_GATE_REQUEST_CODE)
    }

    (activity as? TvHomeActivity)?.navigateToFragment(fragment)
  }

  internal fun unrecoverableError() {
    // Shows the generic load error toast, then leaves through finishFragment.
    VHXApplication.showToast(R.string.general_content_load_title_error)
    finishFragment()
  }
  //endregion

  fun onGenericMotionEvent(event: MotionEvent?): Boolean {
    // Forwarded from the activity. Example: left trigger 0.6 rewinds once and latches; at 0.48
    // nothing happens; once both triggers are below 0.45 it re-arms.
    var handled = false

    val leftTrigger = event?.getAxisValue(MotionEvent.AXIS_LTRIGGER) ?: 0f
    val rightTrigger = event?.getAxisValue(MotionEvent.AXIS_RTRIGGER) ?: 0f

    // When the latch is clear and both triggers pass 0.50, the left trigger wins.
    if (leftTrigger > GAMEPAD_TRIGGER_INTENSITY_ON && !gamepadTriggerPressed) {
      handled = true
      playbackControlsGlue?.rewind()
      gamepadTriggerPressed = true
    } else if (rightTrigger > GAMEPAD_TRIGGER_INTENSITY_ON && !gamepadTriggerPressed) {
      handled = true
      playbackControlsGlue?.fastForward()
      gamepadTriggerPressed = true
    } else if (leftTrigger < GAMEPAD_TRIGGER_INTENSITY_OFF && rightTrigger < GAMEPAD_TRIGGER_INTENSITY_OFF) {
      handled = true
      gamepadTriggerPressed = false
    }

    return handled
  }

  /**
   * Activity dispatchKeyEvent. Lets a confirm key press the ad's skip button while an ad is displayed
   *
   * @param event KeyEvent from ViewGroup (Activity) dispatchKeyEvent
   */
  fun dispatchKeyEvent(event: KeyEvent?) : Boolean {
    // Takes over a key only while an ad shows, the controls overlay is hidden, and the key is a
    // confirm key.
    val isShouldHandleEvent = playbackControlsGlue?.run {
      isDisplayingAd() && !isControlsOverlayVisible() && isConfirmKey(event)

    } == true

    if (isShouldHandleEvent) {

      (playbackControlsGlue?.playerAdapter?.customAdControlsContainer
          ?.children()?.firstOrNull() as? WebView)
          ?.loadUrl(CLICK_SKIP_BUTTON_WORKAROUND_JS)
    }

    // Returns true only when the key was used for the ad, so every other key falls through to
    // normal handling.
    return isShouldHandleEvent
  }

  /**
   * A null event or any other key code counts as not confirming.
   */
  private fun isConfirmKey(event: KeyEvent?): Boolean {
    return when (event?.keyCode) {
      KeyEvent.KEYCODE_DPAD_CENTER,
      KeyEvent.KEYCODE_ENTER,
      KeyEvent.KEYCODE_SPACE,
      KeyEvent.KEYCODE_NUMPAD_ENTER -> true
      else -> false
    }
  }
}
