/*
 * Shows one collection's detail screen: the collection ID in the fragment arguments drives an API
 * load, and each loaded collection rebuilds the header (thumbnail, titles, a tag and season
 * subtitle) and a fresh CollectionAdapter that fills the RecyclerView. The load is a published
 * observable, so a single connect feeds both the first render and a follow-up remote fetch that
 * only redraws the subtitle. Category-style collections get a grid, a toolbar title and a themed
 * back icon; others get a collapsing app bar whose scroll offset fades and tints the header. The
 * enter transition is postponed in onCreate and released once the thumbnail load finishes or fails
 * (categories release it at once), and adapter actions are routed to navigation through
 * homeActivity.
 */
package tv.vhx.collection

import android.animation.ArgbEvaluator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.app.SharedElementCallback
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Fade
import androidx.transition.TransitionInflater
import androidx.transition.TransitionManager

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import java.util.Locale
import java.util.concurrent.TimeUnit

import tv.vhx.ModalBaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.Product
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.collection.formattedSeasonsText
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.video.Metadata
import tv.vhx.api.models.video.Video
import tv.vhx.branded.BrandedManager
import tv.vhx.extension.debugLog
import tv.vhx.extension.lazyBind
import tv.vhx.home.HomeActivity
import tv.vhx.permission.PermissionManager
import tv.vhx.tvod.PurchaseFragment
import tv.vhx.tvod.PurchaseManager
import tv.vhx.ui.collections.CollectionActionType
import tv.vhx.ui.collections.CollectionAdapter
import tv.vhx.ui.subscription.LaunchAnimation
import tv.vhx.ui.subscription.LaunchOptions
import tv.vhx.util.ClickableTextSpan
import tv.vhx.util.Device
import tv.vhx.util.SafeLinearLayoutManager
import tv.vhx.util.chromecast.ThemeMediaRouteButton
import tv.vhx.util.imaging.ImageHelper
import tv.vhx.util.ui.theme.ThemeManager
import tv.vhx.video.VideoDetailFragment
import tv.vhx.video.metadata.MetadataSearchFragment

class CollectionFragment : ModalBaseFragment() {

    companion object {

        const val VIDEO_ID_EXTRA = "video.id"
        const val COLLECTION_ID_EXTRA = "collection.id"
        const val COLLECTION_SEASON_EXTRA = "collection.season"
        /**
         * Put into this fragment's own arguments as true just before the subscription gate is
         * launched for a locked video opened fullscreen by a logged-out user.
         */
        const val START_WATCHING_ON_AUTHENTICATION = "CollectionFragment.StartWatching"
        /**
         * Put into this fragment's own arguments as true just before the subscription gate is
         * launched for a PermissionRequired action.
         */
        const val ADD_TO_MY_LIST_ON_AUTHENTICATION = "CollectionFragment.AddToMyList"
        const val IS_CATEGORY_FRAGMENT = "CollectionFragment.IsCategoryFragment"

        /**
         * Only non-null optionals are written, so an absent key later reads back as the Bundle
         * default: videoId becomes 0 and skips the deep-link fetch, and the category flag becomes
         * false. The season is read back with an explicit -1 default.
         */
        fun newInstance(collectionId: Long, videoId: Long? = null, isCategoryFragment: Boolean? = null, seasonId: Long? = null) =
            CollectionFragment().apply {
                arguments = Bundle().apply {
                    videoId?.let { putLong(VIDEO_ID_EXTRA, it) }
                    putLong(COLLECTION_ID_EXTRA, collectionId)
                    isCategoryFragment?.let { putBoolean(IS_CATEGORY_FRAGMENT, it) }
                    seasonId?.let { putLong(COLLECTION_SEASON_EXTRA, it) }
                }
            }

        /**
         * Marks the fragment as a category when the type is GENERIC, DYNAMIC or CATEGORY. No video
         * or season is passed, so those lookups fall back to their defaults.
         */
        fun newInstance(collection: Collection) =
            CollectionFragment().apply {
                arguments = Bundle().apply {
                    putLong(COLLECTION_ID_EXTRA, collection.id)
                    putBoolean(IS_CATEGORY_FRAGMENT, collection.type == CollectionType.GENERIC
                        || collection.type == CollectionType.DYNAMIC
                        || collection.type == CollectionType.CATEGORY)
                }
            }
    }

    // region Fields

    private val product: Product by lazy { BrandedManager.brandedProduct }
    /**
     * Null until the first load emits, and setupViews does nothing while it is null. It lives on
     * the fragment rather than the view, so it survives a view being destroyed and recreated.
     */
    private var collection: Collection? = null
    /**
     * Set when the app goes to the background and consumed by refreshIfNeeded, which clears it
     * again.
     */
    private var shouldRefresh = false
    /**
     * Holds PermissionManager.hasPermission() as captured on the latest authentication change.
     */
    private var wasGrantedAccess = false
    /**
     * Duration plus start delay of the shared element's animator, captured while the enter
     * transition maps its elements. It stays 0 when no element matches, and it delays the animated
     * subtitle refresh.
     */
    private var sharedElementAnimationDuration: Long = 0

    /**
     * Read from the RecyclerView each time, so it is null before setupViews assigns an adapter or
     * when the view is gone.
     */
    private val adapter: CollectionAdapter?
        get() = collectionItemsRecyclerView?.adapter as? CollectionAdapter

    /**
     * Holds every Rx subscription made here. onDestroy uses clear rather than dispose, so the same
     * container can still accept new subscriptions.
     */
    private var disposables = CompositeDisposable()

    private val toolbar: Toolbar? by lazyBind(R.id.collection_toolbar)
    private val trailerButton: TextView? by lazyBind(R.id.collection_info_trailer)
    private val collectionItemsRecyclerView: RecyclerView? by lazyBind(R.id.collection_items_view)

    /**
     * Set only for non-category menus. The app bar scroll listener retints it along with the
     * navigation icon.
     */
    private var mediaRouteButton: ThemeMediaRouteButton? = null
    /**
     * Last app bar collapse fraction, from 0 when fully expanded to 1 when fully collapsed.
     */
    private var appbarOffsetPercentage = 0f

    // endregion

    // region Helpers

    fun isCategoryFragment() =
        arguments?.getBoolean(IS_CATEGORY_FRAGMENT) ?: (
            collection?.type == CollectionType.GENERIC || collection?.type == CollectionType.DYNAMIC
        )

    // endregion

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Looks up the shared element registered under the "transition_name" argument and records
        // how long its animation runs. The subtitle refresh later waits that long.
        setEnterSharedElementCallback(object : SharedElementCallback() {
            override fun onMapSharedElements(
                names: MutableList<String>?,
                sharedElements: MutableMap<String, View>?
            ) {
                super.onMapSharedElements(names, sharedElements)

                val transitionName = arguments?.getString("transition_name")
                if (transitionName != null && sharedElements != null) {
                    val sharedElement = sharedElements[transitionName]
                    if (sharedElement != null) {
                        val animate = ViewCompat.animate(sharedElement)
                        // For example, an animator with a 300 ms duration and no start delay
                        // yields a 300 ms subtitle delay.
                        sharedElementAnimationDuration = (animate.duration + animate.startDelay)
                    }
                }
            }

        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Held until the thumbnail load succeeds or fails in setupViews, or until onViewCreated
        // for categories. Without this the transition would start before the image exists.
        postponeEnterTransition()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Categories use the generic collection layout. Every other type uses the
        // collapsing-header layout.
        val layoutRes = if (isCategoryFragment()) R.layout.fragment_generic_collection else R.layout.fragment_collection

        // Use the modal layout on tablets, except for categories.
        useModalLayout = Device.type == Device.Type.TABLET && !isCategoryFragment()

        // inflate may return null, so the transition setup below is guarded and a null view is
        // returned as is.
        val view = inflate(inflater, layoutRes, container)

        // Transition names and shared-element transitions need Lollipop or later.
        if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val thumbnailView = view.findViewById<View>(R.id.collection_thumb)
            val transitionId = arguments?.getString("transition_name")

            // Only a non-empty transition name enables the shared image scale and the fade. A null
            // or empty name leaves both transitions unset.
            if (thumbnailView != null && transitionId?.isEmpty() == false) {
                ViewCompat.setTransitionName(thumbnailView, transitionId)
                val transition = TransitionInflater.from(context)
                    .inflateTransition(R.transition.image_scale_transition)
                sharedElementEnterTransition = transition

                // The rest of the content fades in over 250 ms after a 50 ms delay, while the
                // thumbnail scales into place.
                enterTransition = Fade()
                    .setStartDelay(50)
                    .setDuration(250)
            }
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Starts the asynchronous load. The views are filled when it emits, not here.
        loadCollectionFromArguments()

        // Categories do not wait for their thumbnail before running the enter transition.
        if (isCategoryFragment()) {
            startPostponedEnterTransition()
        }

        (arguments?.getLong(VIDEO_ID_EXTRA) ?: 0L).let { videoId ->
            if (videoId > 0L) {
                // Deep link: a positive video ID pushes its detail screen on top of this
                // collection.
                fetchAndOpenVideo(videoId)
            }
        }

        toolbar?.let { toolbar ->
            toolbar.title = ""
            toolbar.setNavigationIcon(
                if (isCategoryFragment()) {
                    ThemeManager.getAttributeDrawable(toolbar.context, R.attr.actionBarBackDrawable)
                } else {
                    when (Device.type) {
                        Device.Type.PHONE -> R.drawable.ic_arrow_back_light
                        else -> R.drawable.ic_close_light
                    }
                }
            )

            toolbar.setNavigationOnClickListener {
                activity?.onBackPressed()
            }

            // Toolbar menu clicks go through onToolbarOptionsItemSelected, which handles the
            // filter item.
            toolbar.setOnMenuItemClickListener { item ->
                onToolbarOptionsItemSelected(item)
            }

            // Only the category menu carries the filter item that opens the adapter's sort dialog.
            toolbar.inflateMenu(if (isCategoryFragment()) R.menu.menu_collection_with_filter else R.menu.menu_collection)

            toolbar.menu?.apply {
                // The cast button is wired on both menu variants.
                homeActivity?.setUpMediaRouteButton(this, R.id.action_cast)

                // The non-category cast button starts in the dark theme's text color because it
                // sits over the thumbnail. The scroll listener later blends it toward the action
                // bar tint.
                if (!isCategoryFragment()) {
                    val mediaRouteItem = findItem(R.id.action_cast)
                    mediaRouteButton = (mediaRouteItem?.actionView as? ThemeMediaRouteButton)
                    mediaRouteButton?.setTintColor(ContextCompat.getColor(toolbar.context, R.color.dark_theme_primary_text_color))
                }
            }
        }

        // Does nothing on a first creation because the collection has not loaded yet. When the
        // view is recreated with the collection still held, it rebinds everything at once.
        setupViews()
    }

    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) {
        // A login or logout changes what may be shown, so the adapter is reset and its resume
        // layout is refreshed.
        wasGrantedAccess = PermissionManager.hasPermission()

        adapter?.apply {
            reset()
            refreshCollectionInfoResumeLayout()
        }
    }

    // region Data management

    private fun onFailedToLoadCollection() {
        // Any load failure shows an error toast and leaves the screen.
        VHXApplication.showToast(R.string.general_content_load_title_error)
        activity?.onBackPressed()
    }

    private fun fetchAndOpenVideo(videoId: Long) {
        // Fetched with REMOTE priority. On success, VideoDetailFragment is pushed with the video
        // ID as its tag and the current collection ID, which is null if the collection has not
        // loaded yet. Errors are only logged.
        VimeoOTTApiClient.product(product).video(videoId)
            .get(VimeoOTTApiClient.VideoApiClient.FetchPriorityStrategy.REMOTE)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { debugLog("Could not open VideoDetailFragment", it) },
                onNext = {
                    val videoDetailFragment = VideoDetailFragment.newInstance(videoId, collection?.id, true)
                    homeActivity?.navigateToFragment(videoDetailFragment, videoId.toString())
                }
            )
            .addTo(disposables)
    }

    private fun loadCollectionFromArguments() {
        val arguments = arguments

        if (arguments != null) {
            // A missing ID reads back as 0 and is still requested.
            val collectionId = arguments.getLong(COLLECTION_ID_EXTRA)
            val apiClient = VimeoOTTApiClient.product(product).collection(collectionId)

            // publish turns this into a connectable stream, so nothing is fetched until connect
            // below. Both subscribers are attached first, so neither misses the first emission.
            val collectionObservable = apiClient.get().toObservable().publish()
            val remoteCollectionObservable = apiClient.get(true).toObservable()

            // Published so that both subscribers below share a single fetch
            collectionObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onError = {
                        onFailedToLoadCollection()
                    },
                    onNext = { collection ->
                        this.collection = collection
                        setupViews()
                    }
                )
                .addTo(disposables)

            // Once the first collection has been loaded, fetch it again remotely and refresh the subtitle.
            collectionObservable
                .flatMap {
                    // Every emission of the first load starts one request to the remote stream.
                    // Its result replaces the stored collection but only redraws the subtitle.
                    remoteCollectionObservable
                }
                .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onError = {

                        },
                        onNext = { collection ->
                            this@CollectionFragment.collection = collection
                            setupSubtitle(collection, animateSubtitleAppearance = true)
                        }
                    )
                    .addTo(disposables)

            // Must run after both subscriptions are in place. Its Disposable joins the container,
            // so onDestroy also stops the shared source.
            collectionObservable.connect().addTo(disposables)
        } else {
            // With no arguments there is no ID to load, so the screen fails straight away.
            onFailedToLoadCollection()
        }
    }

    fun loadCollection(bundle: Bundle) {
        val collectionId = bundle.getLong(COLLECTION_ID_EXTRA)

        // Reloads only for a positive ID that differs from the loaded collection. If nothing has
        // loaded yet, the let yields null, the check is false, and the bundle is ignored.
        if (collectionId > 0 && this@CollectionFragment.collection?.let { it.id != collectionId } == true) {
            // Merging into the existing arguments overwrites the ID and any other keys that the
            // bundle carries, and loadCollectionFromArguments then reads them.
            this@CollectionFragment.arguments?.putAll(bundle)
            // The return transition now excludes the thumbnail, because the thumbnail may no
            // longer match the view this screen was opened from.
            sharedElementReturnTransition = Fade()
                .excludeTarget(R.id.collection_thumb, true)

            loadCollectionFromArguments()
        }
    }

    // endregion

    // region Actions

    private fun refreshIfNeeded() {
        // Runs at most once per trip to the background, because the flag is cleared after the
        // reset.
        if (shouldRefresh) {
            adapter?.apply {
                reset()
                refreshCollectionInfoResumeLayout()
            }
            shouldRefresh = false
        }
    }

    // endregion

    // region Activity lifecycle

    override fun onNetworkRetry() {
        super.onNetworkRetry()

        // A retry re-fetches the items by resetting the adapter.
        adapter?.reset()
    }

    override fun onToolbarOptionsItemSelected(item: MenuItem) =
        when (item.itemId) {
            R.id.action_filter -> {
                // The filter item opens the adapter's sort dialog and consumes the click. Any
                // other item goes to the base class.
                adapter?.showSortDialog(context)
                true
            }
            else -> super.onToolbarOptionsItemSelected(item)
        }

    // endregion

    override fun onResume() {
        super.onResume()
        // Applies any refresh owed from a stay in the background, then reports the screen.
        refreshIfNeeded()
        sendScreenEvent()
    }

    override fun onEnteredBackground() {
        super.onEnteredBackground()
        // Marks the data as possibly stale, and the next onResume or foreground event resets the
        // adapter.
        shouldRefresh = true
    }

    override fun onEnteredForeground() {
        super.onEnteredForeground()
        // Categories skip the refresh here and leave it to onResume.
        sendScreenEvent()

        if (!isCategoryFragment()) {
            refreshIfNeeded()
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Stops the collection loads, the remote refresh and any pending video fetch.
        disposables.clear()
    }

    private fun sendScreenEvent() {
        // Reports only while the view exists and is visible.
        view?.let {
            if (it.visibility == View.VISIBLE) {
                // Special IDs map to list screens: -1 is continue watching, -2 is My List, and the
                // purchase collection's ID is purchases.
                val listScreen = when (arguments?.getLong(COLLECTION_ID_EXTRA)) {
                    -1L -> Screen.CONTINUE_WATCHING
                    -2L -> Screen.MY_LIST
                    PurchaseManager.PURCHASE_COLLECTION_FAKE_ID -> Screen.PURCHASES
                    else -> null
                }

                if (listScreen != null) {
                    AnalyticsClient.sendScreenEvent(listScreen)
                } else {
                    // Any other ID is reported as a collection detail, with the ID only when it is
                    // positive. A missing ID reads as 0 and is sent as null.
                    AnalyticsClient.sendScreenEvent(Screen.COLLECTION_DETAIL, arguments?.getLong(COLLECTION_ID_EXTRA)?.takeIf { id -> id > 0L })
                }
            }
        }
    }

    // region View setup

    private fun setupViews() {
        // Runs again on every emission of the first load, and each run builds a new adapter and
        // new listeners.
        collection?.let {collection ->
            val thumbnailView = findViewById<ImageView>(R.id.collection_thumb)

            ImageHelper.load(thumbnailView, collection.thumbnail?.medium,
                requestListener = object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // A failed load still releases the enter transition and sets the flag that
                        // lets item taps through. Returning false leaves Glide to apply its own
                        // failure handling.
                        hasStartedPostponedTransition = true
                        startPostponedEnterTransition()
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // A successful load releases the transition the same way. Returning false
                        // lets Glide put the image into the view itself.
                        hasStartedPostponedTransition = true
                        startPostponedEnterTransition()
                        return false
                    }
                })

            val nameTextView = findViewById<TextView>(R.id.collection_info_title)
            nameTextView?.let {
                it.text = collection.name
                it.setTextColor(ThemeManager.getTextColor(ThemeManager.getAttributeColor(it.context, R.attr.defaultBarColor)))
            }

            val secondaryNameTextView = findViewById<TextView>(R.id.collapsed_title)
            secondaryNameTextView?.let {
                it.text = collection.name
                it.setTextColor(ThemeManager.getTextColor(ThemeManager.getActionBarColor(it.context)))
                // The collapsed title starts invisible, and the scroll listener fades it in near
                // full collapse.
                it.alpha = 0F
            }

            setupSubtitle(collection)

            // Categories show their name in the toolbar and get no collapse listener.
            if (isCategoryFragment()) {
                // For categories, display the name on the toolbar.
                toolbar?.title = collection.name
            } else {
                val subtitleTextView = findViewById<TextView>(R.id.collection_info_subtitle)

                val appBarLayout = findViewById<AppBarLayout>(R.id.collection_app_bar_layout)

                if (appBarLayout != null) {
                    val bottomDropShadow = findViewById<View>(R.id.collection_bottom_drop_shadow)

                    val actionBarColor = ThemeManager.getActionBarTintColor(context)
                    val actionBarSizeRes = ThemeManager.getAttributeDimension(context, android.R.attr.actionBarSize)
                    // The action bar height in pixels. It sets the point where the collapsed title
                    // begins to fade in.
                    val actionBarSize = resources.getDimension(actionBarSizeRes)

                    // Handle scroll events to show/hide some UI elements
                    appBarLayout.addOnOffsetChangedListener { appBarLayout, verticalOffset ->
                        val totalScrollRange = appBarLayout.totalScrollRange

                        // This is the moment where the toolbar and the thumbnail meet; from there on
                        // the collapsed title fades in.
                        val halfRange = 1F - (actionBarSize / appBarLayout.totalScrollRange)

                        // The collapse fraction: for example, an offset of -300 over a 600 px
                        // range gives 0.5.
                        val lerpFactor = Math.abs(verticalOffset) / totalScrollRange.toFloat()
                        appbarOffsetPercentage = lerpFactor

                        // The drop shadow fades twice as fast and is gone by half collapse. For
                        // example, a fraction of 0.25 gives an alpha of 0.5.
                        bottomDropShadow?.alpha = (1F - lerpFactor * 2).coerceAtLeast(0F)
                        thumbnailView?.alpha = 1F - lerpFactor

                        // The tint blends from white over the image toward the action bar tint as
                        // the bar collapses.
                        val navigationButtonTintColor = ArgbEvaluator().evaluate(lerpFactor,
                            Color.WHITE, actionBarColor) as Int

                        toolbar?.navigationIcon?.setColorFilter(navigationButtonTintColor,
                            PorterDuff.Mode.SRC_IN)

                        // The toolbar background goes from opaque to clear. For example, a
                        // fraction of 0.5 gives an alpha of 127.
                        toolbar?.background?.alpha = (255 * (1F - lerpFactor)).toInt()

                        mediaRouteButton?.setTintColor(navigationButtonTintColor)

                        nameTextView?.alpha = 1F - lerpFactor
                        subtitleTextView?.alpha = 1F - lerpFactor

                        secondaryNameTextView?.let {
                            if (appbarOffsetPercentage >= halfRange) {
                                // Rescales the remaining range to 0–1. With a 600 px range and a
                                // 150 px bar, halfRange is 0.75. An offset of -525 gives a
                                // fraction of 0.875, and (525 − 450) / (600 − 450) = 0.5; at -600
                                // the alpha reaches 1.
                                val startValue = (Math.abs(verticalOffset) - totalScrollRange * halfRange) / (totalScrollRange - totalScrollRange * halfRange)
                                it.alpha = startValue
                            } else {
                                it.alpha = 0F
                            }
                        }
                    }
                }
            }

            // -1 stands for no season when the key was never set.
            val seasonId = arguments?.getLong(COLLECTION_SEASON_EXTRA, -1L)
            val collectionAdapter = CollectionAdapter(product, collection, isCategoryFragment(), seasonId)

            collectionAdapter.setOnFetchItemsSuccess {
                hideNoNetworkOverlay()
            }

            // The layout manager is set before the adapter is assigned at the end of this method.
            // Category grids ask the adapter for span sizes.
            context?.let { setupRecyclerViewLayoutManager(it) }

            collectionAdapter.setOnCollectionActionListener { type ->
                if (!hasStartedPostponedTransition) {
                    return@setOnCollectionActionListener
                }

                when (type) {
                    is CollectionActionType.SelectedItem -> {
                        val item = type.item
                        val fragment = when (item) {
                            is Video -> {
                                // A non-free video opened fullscreen by a logged-out user records
                                // the intent in the arguments and opens the subscription gate
                                // instead of navigating.
                                if (!item.isFree && type.onFullscreen && !VHXApplication.preferences.isLoggedIn()) {
                                    arguments?.putBoolean(START_WATCHING_ON_AUTHENTICATION, true)
                                    homeActivity?.launchSubscriptionGate(LaunchOptions(launchAnimation = LaunchAnimation.SLIDE))
                                    null
                                } else {
                                    VideoDetailFragment.newInstance(item.id, type.parentId, type.onFullscreen)
                                }
                            }
                            is Collection -> {
                                // A nested collection opens another CollectionFragment, whose
                                // category flag comes from the collection's type.
                                newInstance(item)
                            }
                            is Purchase -> {
                                PurchaseFragment.newInstance(item.id)
                            }
                            else -> {
                                // Any other item type is reported as an exception and produces no
                                // navigation.
                                val message = "Invalid item. The item must be a Video, Collection or Purchase, " +
                                    "but received a ${item::class.java.simpleName} instead."
                                AnalyticsClient.logException(Exception(message))
                                null
                            }
                        }

                        if (fragment != null) {
                            // The item's ID becomes the fragment tag.
                            val transitionId = item.id.toString()
                            val thumbnailView = type.view?.findViewById<View>(R.id.item_thumb)
                            // Category collections get no shared view, so the thumbnail does not
                            // animate into them.
                            val thumbnailTransition = if ((item as? Collection)?.type == CollectionType.CATEGORY) null else thumbnailView

                            homeActivity?.navigateToFragment(
                                destination = fragment,
                                fragmentTag = transitionId,
                                sharedView = thumbnailTransition
                            )
                        }
                    }
                    is CollectionActionType.PermissionRequired -> {
                        // The action is recorded in the arguments before the subscription gate
                        // opens.
                        arguments?.putBoolean(ADD_TO_MY_LIST_ON_AUTHENTICATION, true)
                        homeActivity?.launchSubscriptionGate(LaunchOptions(launchAnimation = LaunchAnimation.SLIDE))
                    }
                    is CollectionActionType.WatchTrailer -> {
                        val transitionId = type.trailerId.toString()
                        homeActivity?.navigateToFragment(
                            destination = VideoDetailFragment.newInstanceForTrailer(type.trailerId),
                            fragmentTag = transitionId
                        )
                    }
                    is CollectionActionType.NetworkError -> {
                        // Network errors raise the overlay, and the next successful item fetch
                        // hides it again.
                        showNoNetworkOverlay()
                    }
                }
            }

            trailerButton?.let {
                // The trailer button shows only on phones and only for a positive trailer ID.
                it.visibility = if (Device.type != Device.Type.PHONE || collection.trailerId <= 0) {
                    View.GONE
                } else {
                    View.VISIBLE
                }

                // After each click the button is disabled for one second (1000 ms), so a double
                // tap cannot push two trailer screens.
                val buttonDisabledDuration = TimeUnit.SECONDS.toMillis(1)
                it.setOnClickListener { _ ->
                    it.isEnabled = false
                    it.postDelayed({ it.isEnabled = true }, buttonDisabledDuration)
                    // Goes through the adapter's listener, the same path as the adapter's own
                    // actions, so the postponed-transition check applies here too.
                    collectionAdapter.onCollectionActionListener?.invoke(CollectionActionType.WatchTrailer(collection.trailerId))
                }
            }

            // Replaces any adapter from an earlier run of this method.
            collectionItemsRecyclerView?.adapter = collectionAdapter
        }
    }

    /**
     * Builds a subtitle of tappable tag names, prefixed with the season count for series, and
     * applies it after an optional delay.
     */
    private fun setupSubtitle(collection: Collection, animateSubtitleAppearance: Boolean = false) {
        val subtitleTextView = findViewById<TextView>(R.id.collection_info_subtitle)

        val items = mutableListOf<CharSequence>()

        collection.tags?.forEach { tag ->
            val tagSpan = ClickableTextSpan { showMetadataSearch(tag) }

            val tagText = SpannableString(tag.name)
            // The span covers the whole tag, so a tap anywhere on it opens the metadata search for
            // that tag.
            tagText.setSpan(tagSpan, 0, tagText.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            items.add(tagText)
        }
        // joinTo separates with ", " by default. SpannableStringBuilder keeps each tag's span, so
        // the tags stay clickable.
        var subtitle = items.joinTo(SpannableStringBuilder())

        when (collection.type) {
            CollectionType.SERIES -> {
                // For series, the count and formattedSeasonsText are lowercased and placed first.
                // Tags, if any, follow after another ", ".
                val seasonText = "${collection.seasonsCount} ${collection.formattedSeasonsText}"

                val seasonNumbers = mutableListOf<CharSequence>(seasonText.lowercase(Locale.getDefault()))

                if (items.isNotEmpty()) {
                    seasonNumbers.add(subtitle)
                }

                subtitle = seasonNumbers.joinTo(SpannableStringBuilder())
            }
            else -> { }
        }

        // A remote refresh waits for the shared-element animation time. The initial setup applies
        // with no delay.
        val delay = if (animateSubtitleAppearance) { sharedElementAnimationDuration } else { 0L }

        val contentContainer = findViewById<ViewGroup>(R.id.collection_content)

        // Nothing is posted if the view is already gone.
        view?.postDelayed({
            if (animateSubtitleAppearance) {
                // Only refreshes animate their layout change, because the first setup happens
                // during the enter transition.
                contentContainer?.let { TransitionManager.beginDelayedTransition(it) }
            }

            if (subtitle.isNotBlank()) {
                subtitleTextView?.let {
                    // ClickableSpans only receive taps when the TextView uses a link movement
                    // method.
                    it.movementMethod = LinkMovementMethod.getInstance()
                    // SpannedString takes an immutable copy of the builder, spans included.
                    it.text = SpannedString(subtitle)
                    it.visibility = View.VISIBLE
                }
            } else {
                val collapsingToolbarLayout = findViewById<CollapsingToolbarLayout>(R.id.collection_collapsing_toolbar_layout)

                // Without a subtitle the expanded title margin is half the layout's, however often
                // this runs.
                collapsingToolbarLayout?.let { it.expandedTitleMarginBottom = it.resources.getDimensionPixelSize(R.dimen.collection_header_padding) / 2 }

                // An empty subtitle is removed from layout rather than left as a blank line.
                subtitleTextView?.visibility = View.GONE
            }
        }, delay)
    }

    /**
     * Columns: 1 on phones, and on other devices 3 in portrait and 4 in landscape. Vertical or
     * square thumbnails add one, so a tablet in landscape with square thumbnails gets 5.
     */
    private fun setupRecyclerViewLayoutManager(context: Context) {
        if (isCategoryFragment()) {
            val numberOfColumns = when (Device.type) {
                Device.Type.PHONE -> 1
                else ->
                    if (Device.orientation == Configuration.ORIENTATION_PORTRAIT) {
                        3
                    } else {
                        4
                    }
            }.let { number ->
                if (collection?.thumbnailType in setOf(ThumbnailType.VERTICAL, ThumbnailType.SQUARE)) {
                    number + 1
                } else {
                    number
                }
            }

            collectionItemsRecyclerView?.let {
                it.layoutManager = GridLayoutManager(context, numberOfColumns).apply {
                    spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                        // The adapter decides how many columns each position spans. Before an
                        // adapter is attached, each position takes one.
                        override fun getSpanSize(pos: Int) = adapter?.getSpanSize(pos, numberOfColumns) ?: 1
                    }
                }
            }

            val startEndPadding = when (Device.type) {
                Device.Type.TABLET -> resources.getDimensionPixelSize(R.dimen.tablet_browse_padding)
                else -> resources.getDimensionPixelSize(R.dimen.phone_browse_padding)
            }
                .let {
                    // Side padding is the device browse padding minus the per-item padding, since
                    // items add their own.
                    it - resources.getDimensionPixelSize(R.dimen.browse_item_padding)
                }

            // Sets start, top and end padding, and keeps the existing bottom padding.
            collectionItemsRecyclerView?.setPadding(startEndPadding, startEndPadding, startEndPadding, collectionItemsRecyclerView?.paddingBottom ?: 0)
        } else {
            collectionItemsRecyclerView?.let {
                // Non-category screens use a single vertical list.
                it.layoutManager = SafeLinearLayoutManager(context)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Only tablets change column count with orientation, so only they rebuild the layout
        // manager.
        if (Device.type == Device.Type.TABLET) {
            context?.let { setupRecyclerViewLayoutManager(it) }

            // After rotation the thumbnail is left out of the return transition.
            sharedElementReturnTransition = Fade()
                .excludeTarget(R.id.collection_thumb, true)
        }
    }

    // endregion

    // region Metadata

    internal fun showMetadataSearch(metadata: Metadata) {
        val bottomSheet = MetadataSearchFragment.newInstance(metadata, collection?.id)
        // startObserving is called before the sheet is added.
        bottomSheet.startObserving()

        // The sheet is added over the collection content and goes on the child back stack under
        // its class name, which onBackPressed looks up.
        childFragmentManager
            .beginTransaction()
            .setCustomAnimations(R.anim.push_up_in, 0, 0, R.anim.push_down_out)
            .add(R.id.collection_content, bottomSheet, MetadataSearchFragment::class.java.name)
            .addToBackStack(MetadataSearchFragment::class.java.name)
            .commit()
    }

    // endregion

    override fun onBackPressed(): Boolean {
        // Back first closes an open metadata sheet, popping inclusive to its own back stack entry,
        // and reports the press as handled.
        if (childFragmentManager.findFragmentByTag(MetadataSearchFragment::class.java.name) != null) {
            childFragmentManager.popBackStack(MetadataSearchFragment::class.java.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            return true
        }

        // Returning false leaves the back press to the caller.
        return false
    }

}
