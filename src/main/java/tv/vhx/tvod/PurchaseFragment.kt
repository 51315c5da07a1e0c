/*
 * Shows a purchased package as a screen with a collapsing header and a list of its items. onCreate
 * loads the purchase by id on an io thread and delivers it on the main thread. setupViews then
 * binds the toolbar, titles, thumbnail and a PurchaseAdapter to the RecyclerView. setupViews is
 * also called from onViewCreated and does nothing while purchase is still null. An app bar offset
 * listener turns scroll position into fades and an icon tint, and every request shares one
 * CompositeDisposable that is cleared in onDestroy.
 */
package tv.vhx.tvod

import android.animation.ArgbEvaluator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import kotlin.math.abs
import tv.vhx.ModalBaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.purchase.formattedVideosText
import tv.vhx.api.models.video.Video
import tv.vhx.branded.BrandedManager
import tv.vhx.collection.CollectionFragment
import tv.vhx.extension.debugLog
import tv.vhx.extension.lazyBind
import tv.vhx.ui.collections.CollectionAdapter
import tv.vhx.util.Device
import tv.vhx.util.SafeLinearLayoutManager
import tv.vhx.util.imaging.ImageHelper
import tv.vhx.util.ui.theme.ThemeManager
import tv.vhx.video.VideoDetailFragment

/**
 * Hosts one purchase per instance, identified by the id stored in its arguments by newInstance.
 */
class PurchaseFragment : ModalBaseFragment() {

    companion object {
        /**
         * Argument keys, read back in onCreate and onViewCreated.
         */
        const val PURCHASE_ID_EXTRA = "package.id"
        const val VIDEO_ID_EXTRA = "video.id"

        /**
         * When videoId is given, it is stored as well, and onViewCreated opens that video on top
         * of this screen once.
         */
        fun newInstance(purchaseId: Long, videoId: Long? = null): PurchaseFragment {
            return PurchaseFragment().apply {
                val bundle = Bundle()
                bundle.putLong(PURCHASE_ID_EXTRA, purchaseId)
                videoId?.let {
                    bundle.putLong(VIDEO_ID_EXTRA, it)
                }
                arguments = bundle
            }
        }
    }

    override val screen: Screen? = Screen.PURCHASES

    /**
     * Stays null until getPurchase succeeds, so setupViews skips all binding before then.
     */
    private var purchase: Purchase? = null

    /**
     * Starts false, so the first onResume does not reset the adapter; onPause or
     * onEnteredBackground arm it, and refreshIfNeeded consumes it.
     */
    private var shouldRefresh: Boolean = false
    private val toolbar: Toolbar? by lazyBind(R.id.collection_toolbar)
    private val packageItemsRecyclerView: RecyclerView? by lazyBind(R.id.collection_items_view)
    private val disposables = CompositeDisposable()

    /**
     * Ranges from 0 with the app bar fully expanded to 1 when it is fully collapsed, and is
     * updated on every offset change.
     */
    internal var appbarOffsetPercentage: Float = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { arguments ->
            val purchaseId = arguments.getLong(PURCHASE_ID_EXTRA, -1)
            VimeoOTTApiClient.PurchaseApiClient
                    .getPurchase(purchaseId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                            onError = {
                                onFailedToLoadPurchase()
                            },
                            onSuccess = {
                                purchase = it
                                setupViews()
                            }
                    )
                    .addTo(disposables)
        } ?: run {
            // Without arguments there is no id to load, so the screen fails at once.
            onFailedToLoadPurchase()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Tablets set useModalLayout before inflating; on phones the flag keeps whatever value it
        // already has.
        if (Device.type == Device.Type.TABLET) {
            useModalLayout = true
        }
        return inflate(inflater, R.layout.fragment_collection, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.let {
            // getLong returns 0 when the key is absent, so the video opens only when newInstance
            // was given a videoId, and only once: the id is removed when used, so a view made
            // again (the screen rebuilt) does not open it again.
            val videoId = it.getLong(VIDEO_ID_EXTRA)
            if (videoId > 0) {
                fetchAndOpenVideo(videoId)
                it.remove(VIDEO_ID_EXTRA)
            }
        }

        setupViews()
    }

    /**
     * Serves both a failed request and missing arguments: it shows an error toast and leaves the
     * screen through the activity's back handling.
     */
    private fun onFailedToLoadPurchase() {
        VHXApplication.showToast(R.string.general_content_load_title_error)
        activity?.onBackPressed()
    }

    /**
     * The video is fetched before navigating, and the detail screen opens with autoplay only on
     * success; a failure is only logged, so the user stays on the purchase screen.
     */
    private fun fetchAndOpenVideo(videoId: Long) {
        VimeoOTTApiClient
            .product(BrandedManager.brandedProduct)
            .video(videoId)
            .get()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    debugLog("Could not open VideoDetailFragment", it)
                },
                onSuccess = {
                    val fragment = VideoDetailFragment.newInstance(videoId, shouldAutoplay = true)
                    homeActivity?.navigateToFragment(fragment, videoId.toString())
                }
            )
            .addTo(disposables)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        context?.let {
            // The layout manager is rebuilt after a configuration change, as in setupViews.
            setupRecyclerViewLayoutManager(it)
        }
    }

    /**
     * Returns without effect while purchase is null.
     */
    private fun setupViews() {
        purchase?.let { purchase ->
            toolbar?.apply {
                // Phones show a back arrow and other devices show a close icon; both run the
                // activity's back handling.
                setNavigationIcon(if (Device.type == Device.Type.PHONE) R.drawable.ic_arrow_back_light else R.drawable.ic_close_light)
                setNavigationOnClickListener {
                    activity?.onBackPressed()
                }
                setOnMenuItemClickListener { item ->
                    onToolbarOptionsItemSelected(item)
                }
            }

            val thumbImage = findViewById<ImageView>(R.id.collection_thumb)
            ImageHelper.load(thumbImage, purchase.thumbnail?.medium)

            val titleTextView = findViewById<TextView>(R.id.collection_info_title)
            titleTextView?.apply {
                text = purchase.name
                // The expanded title colour is picked to contrast with the theme's
                // defaultBarColor, while the collapsed title below contrasts with the action bar
                // colour.
                val barColor = ThemeManager.getAttributeColor(context, R.attr.defaultBarColor)
                val textColor = ThemeManager.getTextColor(barColor)
                setTextColor(textColor)
            }

            val collapsedTitleTextview = findViewById<TextView>(R.id.collapsed_title)
            collapsedTitleTextview?.apply {
                text = purchase.name
                setTextColor(ThemeManager.getTextColor(ThemeManager.getActionBarColor(context)))
                // Starts invisible; the offset listener fades it in near full collapse.
                alpha = 0f
            }

            val subtitleTextView = findViewById<TextView>(R.id.collection_info_subtitle)
            subtitleTextView?.apply {
                // Joins videosCount with formattedVideosText and lowercases the result in the
                // device locale.
                val subtitleText = "${purchase.videosCount} ${purchase.formattedVideosText}".lowercase(Locale.getDefault())
                text = subtitleText
            }

            val collapsingToolbarLayout =  findViewById<CollapsingToolbarLayout>(R.id.collection_collapsing_toolbar_layout)
            collapsingToolbarLayout?.apply {
                // Fix margin between collapsed title and subtitle
                expandedTitleMarginBottom /= 2
            }

            toolbar?.title = purchase.name

            val appBarLayout = findViewById<AppBarLayout>(R.id.collection_app_bar_layout)
            appBarLayout?.let { appBar ->
                val bottomDropShadow = findViewById<View>(R.id.collection_bottom_drop_shadow)
                val iconTintDarkColor = ThemeManager.getActionBarTintColor(context)
                // actionBarSize is resolved to a dimension resource and then converted to pixels,
                // which is the distance before full collapse where the collapsed title starts to
                // appear.
                val thresholdBeginToFade = ThemeManager.getAttributeDimension(context, android.R.attr.actionBarSize)
                val thresholdScaled = resources.getDimension(thresholdBeginToFade)

                appBarLayout.addOnOffsetChangedListener { appBarLayout, verticalOffset ->

                    val appBarScrollRange = appBarLayout.totalScrollRange
                    // Fraction of the scroll range at which the collapsed title begins to show; a
                    // 400px range and a 112px threshold give 1 - 0.28 = 0.72.
                    val thresholdPercentage = (1 - (thresholdScaled / appBar.totalScrollRange))

                    // verticalOffset runs from 0 down to -totalScrollRange, so its absolute value
                    // over the range gives 0 to 1.
                    appbarOffsetPercentage = abs(verticalOffset).toFloat() / appBarScrollRange.toFloat()
                    // The shadow fades twice as fast as the header and is clamped at 0: a
                    // percentage of 0.25 gives alpha 0.5, and 0.5 or more gives 0.
                    var dropShadowAlpha = 1f - (appbarOffsetPercentage * 2f)
                    if (dropShadowAlpha < 0) {
                        dropShadowAlpha = 0f
                    }
                    bottomDropShadow?.alpha = dropShadowAlpha
                    thumbImage?.alpha = (1f - appbarOffsetPercentage)

                    val colorEvaluator = ArgbEvaluator()
                    val itemColorTintLight = Color.WHITE
                    // The icon tint blends from white when expanded to the action bar tint when
                    // collapsed.
                    val iconTintColor = colorEvaluator.evaluate(appbarOffsetPercentage, itemColorTintLight, iconTintDarkColor) as Int

                    // Set tint icon color
                    toolbar?.navigationIcon?.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN)

                    // Fade the toolbar background
                    toolbar?.let { bar ->
                        bar.background?.alpha = ((1f - appbarOffsetPercentage) * 255).toInt()
                    }

                    // Fade out the collection title and subtitle
                    titleTextView?.alpha = (1f - appbarOffsetPercentage)
                    subtitleTextView?.alpha = (1f - appbarOffsetPercentage)


                    // Fade in the collapsed title after a given threshold
                    collapsedTitleTextview?.apply {
                        // Maps the remaining scroll past the threshold to 0 to 1; with a 400px
                        // range and a threshold of 0.72 (288px), an offset of 344 gives
                        // (344-288)/(400-288) = 0.5, and 400 gives 1.
                        val alpha = if (appbarOffsetPercentage >= thresholdPercentage) {
                            (abs(verticalOffset) - thresholdPercentage * appBarScrollRange) / (appBarScrollRange - thresholdPercentage * appBarScrollRange)
                        } else {
                            0f
                        }

                        this.alpha = alpha
                    }
                }
            }

            context?.let {
                setupRecyclerViewLayoutManager(it)
            }

            packageItemsRecyclerView?.apply {

                // A new adapter is created on each setupViews call, replacing any earlier one
                // together with its callbacks.
                val adapter = PurchaseAdapter(purchase)
                // Pairs with the NetworkError branch below: a successful fetch removes the overlay
                // that the error showed.
                adapter.onFetchItemsSuccess = {
                    hideNoNetworkOverlay()
                }

                adapter.onPurchaseActionListener = { actionType ->
                    if (hasStartedPostponedTransition) {
                        when (actionType) {
                            is PurchaseActionType.SelectedItem -> {
                                val item = actionType.getItem()

                                val fragment = when (item) {
                                    is Video -> {
                                        // Opens playback only when the tapped view is the
                                        // start-watching button; the detail screen is told to hide
                                        // its watchlist and share actions.
                                        val isPlay = actionType.view?.id == R.id.startWatchingButton
                                        VideoDetailFragment.newInstance(item.id, null, isPlay).apply {
                                            arguments?.putBoolean("VideoDetail.noWatchlist", true)
                                            arguments?.putBoolean("VideoDetail.hideShare", true)
                                        }
                                    }
                                    is Collection -> {
                                        CollectionFragment.newInstance(item)
                                    }
                                    is Purchase -> {
                                        PurchaseFragment.newInstance(item.id)
                                    }
                                    else -> {
                                        // Any item that is not a Video, Collection or Purchase
                                        // throws.
                                        throw Exception("Invalid item. The item must be a Video or Collection or a Purchase with videos.")
                                    }
                                }

                                val id = item.id.toString()
                                // The item's thumbnail view, if the tapped view contains one, is
                                // passed to navigateToFragment together with the item id as the
                                // tag.
                                val view = actionType.view?.findViewById<View>(R.id.item_thumb)
                                homeActivity?.navigateToFragment(fragment, id, view)
                            }
                            is PurchaseActionType.NetworkError -> {
                                // The overlay stays until onFetchItemsSuccess hides it; a retry
                                // resets the adapter through onNetworkRetry.
                                showNoNetworkOverlay()
                            }
                            else -> Unit
                        }
                    }
                }

                this.adapter = adapter
            }
        }
    }

    private fun setupRecyclerViewLayoutManager(context: Context) {
        // A fresh layout manager is created on each call, and the adapter is left in place.
        packageItemsRecyclerView?.layoutManager = SafeLinearLayoutManager(context)
    }

    override fun onNetworkRetry() {
        super.onNetworkRetry()

        (packageItemsRecyclerView?.adapter as? PurchaseAdapter)?.reset()
    }

    override fun onResume() {
        super.onResume()
        refreshIfNeeded()
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen arms a reset, so the list is reset when the user returns.
        shouldRefresh = true
    }

    override fun onEnteredBackground() {
        super.onEnteredBackground()
        // Returning from the background also resets the list, even if onPause already armed it.
        shouldRefresh = true
    }

    override fun onDestroy() {
        super.onDestroy()

        // Clearing disposes of any pending purchase or video request, so its callbacks do not run
        // on a destroyed fragment.
        disposables.clear()
    }

    private fun refreshIfNeeded() {
        if (shouldRefresh) {
            (packageItemsRecyclerView?.adapter as? PurchaseAdapter)?.reset()
            shouldRefresh = false
        }
    }

    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) {
        // no-op
    }

    override fun onBackPressed(): Boolean {
        return false
    }
}
