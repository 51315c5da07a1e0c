/*
 * Hosts the main screen: a tab bar switches between four tab fragments in one container, and video
 * detail, collection and subscription screens are pushed over them on the activity's own back
 * stack, in the same container. Intents, notification extras and Branch referral data become
 * collection or video ids through handleIntent and initBranch. onDeepLink then clears the pushed
 * screens, shows a loading dialog and fetches the content, and navigateTo pushes it. Back presses
 * go first to the tab's child stack, then to the top pushed fragment, then to a two-press quit
 * toast. onSubscribeSuccess compares login state in preferences with the cached isAuthenticated
 * flag and tells registered observers and authenticationLiveData when it changes.
 */
package tv.vhx.home

import android.app.SearchManager
import android.content.res.Configuration
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.mediarouter.app.MediaRouteButton
import com.amazon.device.iap.PurchasingService
import com.google.android.gms.cast.framework.CastButtonFactory
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import io.branch.referral.Branch
import io.branch.referral.BranchError
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.rxkotlin.zipWith
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.VHXApplication.Companion.preferences
import tv.vhx.VimeoOttPlayerActivity
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.local.legacy.LegacyDatabaseMigration
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.api.RestClient
import tv.vhx.branded.BrandedManager
import tv.vhx.branded.brandedProductApiClient
import tv.vhx.browse.BrowseFragment
import tv.vhx.collection.CollectionFragment
import tv.vhx.dialog.LoadingDialog
import tv.vhx.extension.addToContainer
import tv.vhx.extension.applyTheme
import tv.vhx.extension.createSubscriptionHandler
import tv.vhx.extension.debugLog
import tv.vhx.extension.lazyBind
import tv.vhx.firebase.parseNotificationData
import tv.vhx.inapp.AmazonSubscriptionHandler
import tv.vhx.inapp.SubscriptionHandler
import tv.vhx.lists.ListsFragment
import tv.vhx.permission.PermissionManager
import tv.vhx.profile.ProfileFragment
import tv.vhx.search.SearchFragment
import tv.vhx.ui.subscription.LaunchAnimation
import tv.vhx.ui.subscription.LaunchOptions
import tv.vhx.ui.subscription.SubscriptionFragment
import tv.vhx.ui.subscription.stepviews.signup.TwoFactorAuth
import tv.vhx.util.AuthenticationObserver
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.download.ConnectivityHelper
import tv.vhx.util.download.manager.DLManager
import tv.vhx.util.download.manager.offlineContentApi
import tv.vhx.video.VideoDetailFragment

/**
 * Open, so it can be subclassed. The session callbacks it overrides come from the parent player
 * activity, and each one calls the parent's version.
 */
open class HomeActivity : VimeoOttPlayerActivity(), TwoFactorAuth {

    /**
     * Created in onStart through createSubscriptionHandler, only while null, and then kept for the
     * life of the activity. onResume, onActivityResult and onDestroy forward to it.
     * launchSubscriptionGateIfNeeded skips its logged-in check whenever this is null.
     */
    var subscriptionHandler: SubscriptionHandler? = null

    private val product = BrandedManager.brandedProduct
    /**
     * Views from activity_home, bound lazily, so they are read only after setContentView. Both are
     * used as nullable.
     */
    private val splashScreen by lazyBind<View>(R.id.splashscreen)
    private val splashScreenImageView by lazyBind<ImageView>(R.id.splashscreen_imageview)
    /**
     * The four tab instances are built with the activity. navigateToTab adds one only when no
     * fragment is found under the tab's name; an existing tagged fragment, such as one the
     * FragmentManager restored, is shown instead.
     */
    internal val browseFragment = BrowseFragment()
    /**
     * The product colour string is parsed to an int, and -1 is passed when the product has none.
     * Color.parseColor throws IllegalArgumentException on a malformed string, so a bad colour
     * fails while the activity is being constructed.
     */
    private val searchFragment = SearchFragment.newInstance(product.id, product.color?.let(Color::parseColor) ?: -1)
    private val listsFragment = ListsFragment()
    private val profileFragment = ProfileFragment()

    /**
     * Looked up on every access, so it is null until setContentView has inflated the tab bar, and
     * whenever that fragment is absent.
     */
    internal val homeTabBarFragment get() = supportFragmentManager.findFragmentById(R.id.home_tab_bar) as? HomeTabBarFragment
    /**
     * Tag of the tab now shown. navigateToTab writes it only in runOnCommit, so it can lag behind
     * a transaction that is still pending.
     */
    private var visibleTabFragmentTag: String? = null
    /**
     * Null until the first tab transaction has committed and set the tag.
     */
    internal val visibleTabFragment get() = supportFragmentManager.findFragmentByTag(visibleTabFragmentTag) as? BaseFragment

    /**
     * Cleared rather than disposed in onStop, so it stays usable and work started after a restart
     * can still be added to it.
     */
    private var compositeDisposable = CompositeDisposable()
    /** The tab badge's subscription, made in onCreate and so kept until onDestroy. */
    private val badgeDisposables = CompositeDisposable()
    /**
     * At most one dialog at a time: showLoadingDialog creates one only while this is null, and
     * dismissLoadingDialog resets it so the next deep link can show a fresh one.
     */
    private var loadingDialog: LoadingDialog? = null
    private var quitMessage: Toast? = null
    /**
     * Time in ms when the quit toast was last shown. A second back press within
     * QUIT_MESSAGE_DURATION of it finishes the activity.
     */
    private var quitMessageShownAt = 0L
    /**
     * Set by navigateTo just before each commit. onBackPressed ignores presses within
     * BACK_DISABLED_DURATION of it; for example, a press 300 ms after a push does nothing.
     */
    private var lastFragmentCommit = 0L
    /**
     * Main-thread handler that carries the delayed pops from clearNavigationStack.
     * onSaveInstanceState removes every pending post so that no pop runs after state is saved.
     */
    private val popBackStackHandler = Handler(Looper.getMainLooper())
    /**
     * A set, so registering the same fragment twice keeps one entry. Filled on resume and by
     * navigateTo, emptied on pause, and read only by onSubscribeSuccess.
     */
    private val authenticationObservers = mutableSetOf<AuthenticationObserver>()
    private var subscriptionFragmentLaunchOptions: LaunchOptions? = null
    private var branchLinkFollowed = ""
    /**
     * Login state as last reported to observers. onCreate seeds it from preferences, and
     * onSubscribeSuccess compares against it to decide whether to notify.
     */
    private var isAuthenticated = false
    /**
     * Set only from onSubscribeSuccess, and only when the login or permission state changed.
     * postValue delivers the value on the main thread.
     */
    val authenticationLiveData = MutableLiveData<Boolean>()

    /**
     * The intent is handled before the tab bar selects its first tab, so deep-link or search work
     * starts first. The loading dialog is closed by the back-stack listener registered below.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyTheme()

        setContentView(R.layout.activity_home)

        isAuthenticated = preferences.isLoggedIn

        handleIntent(intent)

        homeTabBarFragment?.let {

            // listen to tab item selected
            it.setOnTabSelectedListener { tabItem -> navigateToTab(tabItem) }

            // check saved state
            val selectedTabName = savedInstanceState?.getString(CURRENT_TAB_TAG)
            // A missing saved name, or one findByName doesn't recognise, gives BROWSE.
            val tabItem = if (selectedTabName != null) {
                HomeTabBarFragment.HomeTabBarItem.findByName(selectedTabName) ?: HomeTabBarFragment.HomeTabBarItem.BROWSE
            } else {
                HomeTabBarFragment.HomeTabBarItem.BROWSE
            }

            // set default tab item
            it.selectTabItem(tabItem)

            // listen to badge notification updates
            val badgeObservable = NotificationBadgeManager.getBadgeObservable(HomeTabBarFragment.HomeTabBarItem.LISTS)
            // The LISTS badge stream is subscribed on an io thread and observed on the main
            // thread. Errors are swallowed, so the badge simply stops updating. It lives in
            // badgeDisposables, so the clear in onStop does not end it.
            badgeObservable?.subscribeOn(Schedulers.io())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.subscribeBy(
                    onNext = it.createBadgeObserver(HomeTabBarFragment.HomeTabBarItem.LISTS, this, savedInstanceState),
                    onError = { }
                )
                ?.addToContainer(badgeDisposables)
        }

        // For a logged-in user, my list is refreshed and purchases are fetched. A refresh error is
        // only logged.
        if (preferences.isLoggedIn) {
            VimeoOTTApiClient.brandedProductApiClient.myListManager.refreshMyList()
                    .subscribe(
                            Consumer { },
                            Consumer { error -> debugLog("[ERROR] Fetching my list: " + error.message) })
                    .addToContainer(compositeDisposable)

            fetchPurchases()
        }

        // Any push or pop on the activity's back stack closes the loading dialog. A deep link's
        // dialog goes away this way once navigateTo commits the fetched screen.
        supportFragmentManager.addOnBackStackChangedListener { dismissLoadingDialog() }

        // Amazon Subscription Handler
        if (VHXApplication.wasInstalledFromAmazon && Branded.subscriptionIds.isNotEmpty()) {

            // Registered only for installs from the Amazon store with at least one subscription id
            // configured.
            PurchasingService.registerListener(applicationContext, AmazonSubscriptionHandler.amazonPurchasingListener)
        }

        // With the welcome gate hidden, browsing is enabled here, so
        // launchSubscriptionGateIfNeeded never opens the gate for a logged-out user.
        if (Branded.hideWelcomeGate) {
            preferences.isBrowsingEnabled = true
        }

        // Update server side settings
        AnalyticsClient
            .updateIntegrationsSettings()
            .forEach { it.addToContainer(compositeDisposable) }

        // Stores the server's default for marketing opt-in. Both the request and its result run on
        // io threads, and a failure leaves the stored value as it was.
        VimeoOTTApiClient.publicApi
            .marketingOptInDefault
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.io())
            .subscribe({ preferences.marketingOptInDefault = it.default }, { })
            .addToContainer(compositeDisposable)
    }

    override fun onStart() {
        super.onStart()

        // Done here rather than in onCreate and only while null, so a stop/start cycle keeps the
        // same handler.
        if (subscriptionHandler == null) {
            subscriptionHandler = this.createSubscriptionHandler()
        }

        // Branch is started on every onStart, but only when a branch key is configured.
        Branded.branchKey?.let { initBranch() }
    }

    override fun onResume() {
        super.onResume()

        subscriptionHandler?.onResume()

        LegacyDatabaseMigration.migrate { }

        // The splash fade and the gate check run on every resume. showSubscriptionFragment does
        // nothing while a gate is already present, so repeated resumes don't stack gates.
        dismissSplashScreen()
        launchSubscriptionGateIfNeeded()

        // Observers are rebuilt from the attached fragments on every resume and dropped on pause.
        // onSubscribeSuccess reaches them only while this screen is resumed.
        registerAuthenticationObservers()

        // Download toasts are allowed only between onResume and onPause.
        DLManager.toastAllowed = true

        // The empty observer is bound to this activity's lifecycle, and onPause removes it again.
        RestClient.invalidRefreshTokenLiveData?.observe(this, Observer { })
    }

    override fun onPause() {
        super.onPause()

        unregisterAuthenticationObservers()
        // The observer leaves with this screen, so another home screen resumed next can add it.
        RestClient.invalidRefreshTokenLiveData.removeObservers(this)

        DLManager.toastAllowed = false
    }

    override fun onStop() {
        // Cleared before super.onStop, so deep-link fetches, purchase requests and offline checks
        // still in flight are cancelled and their callbacks don't run on a stopped screen.
        compositeDisposable.clear()

        super.onStop()
    }

    override fun onDestroy() {
        // The handler is told first. Then the badge subscription is disposed for good, after which
        // badgeDisposables takes no new work.
        subscriptionHandler?.onDestroy()
        badgeDisposables.dispose()

        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Pending pops are dropped because the FragmentManager throws IllegalStateException for a
        // pop after state is saved.
        popBackStackHandler.removeCallbacksAndMessages(null)

        outState.putString(VISIBLE_TAB_FRAGMENT_TAG, visibleTabFragmentTag)

        // onCreate reads this name back to reselect the tab after recreation.
        val tabItemName = homeTabBarFragment?.selectedTabItem?.name
        outState.putString(CURRENT_TAB_TAG, tabItemName)

        super.onSaveInstanceState(outState)
    }

    /**
     * Runs when an intent is delivered to the existing instance. The intent is handled first and
     * then stored, so later intent reads, such as initBranch's intent.data on the next onStart,
     * see it.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        handleIntent(intent)

        setIntent(intent)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Sets the splash image again, so the drawable matching the new configuration is used.
        splashScreenImageView?.setImageResource(R.drawable.android_splash)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        subscriptionHandler?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * There are three cases. With no tab shown yet, a plain transaction is begun. Tapping the tab
     * already shown empties its child stack, clears pushed screens unless a gate is present, and
     * returns. Otherwise the shown tab is hidden in the same transaction that shows or adds the
     * new one. Tags are the tab enum names, so a fragment restored by the system is found and
     * reused.
     */
    fun navigateToTab(homeTabBarItem: HomeTabBarFragment.HomeTabBarItem) {

        var fragment = supportFragmentManager.findFragmentByTag(homeTabBarItem.name) as? BaseFragment
        var transaction: FragmentTransaction? = null

        if (visibleTabFragment == null) {
            transaction = supportFragmentManager.beginTransaction()

        } else if (fragment == visibleTabFragment) {
            // tab item was already selected: navigate out its complete stack
            visibleTabFragment?.childFragmentManager?.let {
                // Popping the first entry's name inclusively empties the whole child stack in one
                // call; with entries A, B, C, popping A removes all three.
                if (it.backStackEntryCount > 0) {
                    val entry = it.getBackStackEntryAt(0)
                    it.popBackStack(entry.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                }
            }

            // The screens pushed over the tabs are on this activity's back stack: they go too
            // (not the subscription gate).
            if (findSubscriptionFragment() == null) clearNavigationStack()

            return

        } else {
            // hide the current tab before displaying the new one
            transaction = visibleTabFragment?.let { supportFragmentManager.beginTransaction().hide(it) }
        }

        transaction?.let {
            // Animations apply only to operations added after this call, so they are set before
            // show and add. Reordering lets the hide and the show run as one change.
            it.setCustomAnimations(R.anim.fast_entrance, R.anim.slow_fade_out)
            it.setReorderingAllowed(true)

            // An existing tagged fragment is shown. Otherwise the pre-built instance for this tab
            // is added under the tab's name.
            if (fragment == null || it.show(fragment) == null) {
                fragment = when (homeTabBarItem) {
                    HomeTabBarFragment.HomeTabBarItem.BROWSE -> browseFragment
                    HomeTabBarFragment.HomeTabBarItem.SEARCH -> searchFragment
                    HomeTabBarFragment.HomeTabBarItem.LISTS -> listsFragment
                    HomeTabBarFragment.HomeTabBarItem.PROFILE -> profileFragment
                }

                it.add(R.id.tab_content_container, fragment!!, homeTabBarItem.name)
            }

            // commitAllowingStateLoss lets a tab switch go through even after state is saved, at
            // the cost of the switch being lost on restore.
            it.runOnCommit { visibleTabFragmentTag = homeTabBarItem.name }
            it.commitAllowingStateLoss()
        }
    }

    /**
     * Goes through the tab bar, which calls back into navigateToTab through the listener set in
     * onCreate, so the highlighted tab and the content stay in step.
     */
    fun selectTab(homeTabBarItem: HomeTabBarFragment.HomeTabBarItem) {
        homeTabBarFragment?.selectTabItem(homeTabBarItem)
    }

    private fun openSignOutDialog() {
        AlertDialog.Builder(this@HomeActivity, R.style.ThemedDialog)
            .setTitle(R.string.settings_dialog_sign_out_confirmation_title_text)
            .setMessage(R.string.settings_dialog_sign_out_confirmation_message_text)
            .setCancelable(false)
            .setPositiveButton(R.string.general_ok_button) { _, _ -> signOut() }
            .setCancelable(true)
            .setNegativeButton(R.string.general_cancel_button, null)
            .show()
    }

    fun signOut() {
        VHXApplication.signOut()
        VHXApplication.restart(this)
    }

    /**
     * If no video detail screen exists, or one exists but is not the top visible fragment, the
     * player service is requested before the parent handles the session ending. When a video
     * detail screen is the visible fragment, no request is made here.
     */
    override fun onSessionEnding() {
        findFragment<VideoDetailFragment>(supportFragmentManager)?.let {

            if (!isFragmentVisible(it)) {
                requestVHXPlayerService { }
            }
        } ?: requestVHXPlayerService { }

        super.onSessionEnding()
    }

    private fun showLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.show(this)
        }
    }

    internal fun dismissLoadingDialog() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    /**
     * Referral data without the +non_branch_link key is read for optional collection and video
     * ids. A non-numeric value makes getLong throw JSONException, which is caught, printed and
     * dropped along with any exception from onDeepLink.
     */
    private fun initBranch() {
        Branch.sessionBuilder(this)
            .withCallback(object : Branch.BranchReferralInitListener {
                override fun onInitFinished(referringParams: JSONObject?, error: BranchError?) {
                    when {
                        error != null -> HomeActivity.debugLog("Branch Error: " + error.message)
                        else -> try {
                            referringParams?.let {
                                // Returns the ID of the linked content
                                if (!it.has("+non_branch_link")) {
                                    // The has check turns an absent key into null instead of an
                                    // exception from getLong.
                                    val vimeoCollectionId: Long? = referringParams.takeIf { it.has("collection") }?.getLong("collection")
                                    val vimeoVideoId: Long? = referringParams.takeIf { it.has("video") }?.getLong("video")
                                    onDeepLink(vimeoCollectionId, vimeoVideoId)
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            })
            .withData(intent.data)
            .init()
    }

    /**
     * Returns whether the ids named content to open. Only positive ids count, and a collection id
     * takes precedence. For example, (12, 34) opens collection 12 and then video 34, (0, 34) opens
     * video 34, and (-1, -1), the defaults for missing extras, returns false without changing
     * anything.
     */
    private fun onDeepLink(vimeoCollectionId: Long?, vimeoVideoId: Long?): Boolean {
        // Every link that is followed enables browsing, pops a shown gate, queues the delayed
        // clearing of pushed screens, shows the loading dialog and starts the fetch. The fetch
        // begins at once while the pops are still pending.
        fun followBrandDeepLink(openContent: () -> Unit) {
            // auto open restricted content
            preferences.isBrowsingEnabled = true

            // remove Subscribe or Upsell fragment
            findSubscriptionFragment()?.takeIf { it.isAdded }?.let {
                // A single asynchronous pop of the top entry.
                supportFragmentManager.popBackStack()
            }

            clearNavigationStack()
            showLoadingDialog()
            openContent()
        }

        return when {
            vimeoCollectionId != null && vimeoCollectionId > 0 -> {
                if (vimeoVideoId != null && vimeoVideoId > 0) {
                    // deep link into a collection and then video
                    followBrandDeepLink { fetchAndOpenCollectionAndVideo(vimeoCollectionId, vimeoVideoId) }
                    true
                } else {
                    // deep link into a collection
                    followBrandDeepLink { fetchAndOpenCollection(vimeoCollectionId) }
                    true
                }
            }
            vimeoVideoId != null && vimeoVideoId > 0 -> {
                // deep link into a video
                followBrandDeepLink { fetchAndOpenVideo(vimeoVideoId) }
                true
            }
            else -> false
        }
    }

    /**
     * The success path pushes the mapped fragment. navigateTo retags any VideoDetailFragment with
     * its full class name whatever tag is passed here. The dialog closes through the back-stack
     * listener, or directly on error, which is only logged.
     */
    private fun fetchAndOpenVideo(videoId: Long) {
        VimeoOTTApiClient.product(BrandedManager.brandedProduct)
            .video(videoId)
            .get()
            .map(VideoDetailFragmentMapper(videoId))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { fragment -> navigateTo(fragment, fragmentTag = VideoDetailFragment::class.java.simpleName) },
                Consumer { error -> dismissLoadingDialog(); debugLog("API Error: " + error.message) }
            )
            .addToContainer(compositeDisposable)
    }

    /**
     * Same flow for a collection. On success the dialog closes through the back-stack listener
     * once the push commits.
     */
    private fun fetchAndOpenCollection(collectionId: Long) {
        VimeoOTTApiClient.product(BrandedManager.brandedProduct)
            .collection(collectionId)
            .get()
            .map(CollectionFragmentMapper(collectionId))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { fragment -> navigateTo(fragment, fragmentTag = CollectionFragment::class.java.simpleName) },
                Consumer { error -> dismissLoadingDialog(); debugLog("API Error: " + error.message) }
            )
            .addToContainer(compositeDisposable)
    }

    /**
     * Here the dialog is also closed directly, before the collection is pushed.
     */
    private fun fetchAndOpenCollectionAndVideo(collectionId: Long, videoId: Long) {
        VimeoOTTApiClient.product(BrandedManager.brandedProduct)
            .collection(collectionId)
            .get()
            .map(CollectionAndVideoFragmentMapper(collectionId, videoId))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { fragment ->
                    dismissLoadingDialog()
                    navigateTo(fragment, fragmentTag = CollectionFragment::class.java.simpleName)
                },
                Consumer { error -> dismissLoadingDialog(); debugLog("API Error: " + error.message) }
            )
            .addToContainer(compositeDisposable)
    }

    /**
     * Only a visible splash is faded. It waits SPLASH_SCREEN_DURATION, fades to transparent over
     * duration and is then set GONE. With the defaults the whole dismissal takes about 1900 ms,
     * and a call after it is gone does nothing.
     */
    fun dismissSplashScreen(duration: Long = DISMISS_SPLASH_DELAY) {
        splashScreen?.takeIf { it.visibility == View.VISIBLE }?.let { splashScreen ->
            splashScreen.animate()
                .alpha(0F)
                .setDuration(duration)
                .setStartDelay(SPLASH_SCREEN_DURATION)
                .withEndAction { splashScreen.visibility = View.GONE }
        }
    }

    /**
     * Pops every entry on the activity's back stack with one delayed post per entry, then runs
     * endAction. Each pop is skipped once the activity is finishing. Delays come from
     * transitionStarts: 250 ms for each attached video detail or collection fragment, newest
     * first; the first pop always has none. For example, 3 entries and 2 such fragments give pops
     * at 0, 250 and 0 ms and endAction at 500 ms.
     */
    internal fun clearNavigationStack(endAction: () -> Unit = {}) {
        val transitionStarts = mutableListOf<Long>()
        // Read once, so the number of pops is fixed when this is called, even if the stack changes
        // before the posts run.
        val count = supportFragmentManager.backStackEntryCount

        supportFragmentManager.fragments
                .filter { it is VideoDetailFragment || it is CollectionFragment }
                .asReversed()
                .mapTo(transitionStarts) { if (it is VideoDetailFragment || it is CollectionFragment) 250L else 0L }

        // Post delayed back stack pops
        // A back stack pop is sent for each back stack fragment, with the proper delayed offset timing
        for (index in 0 until count) {
            val transitionStart = if (index == 0) 0L else transitionStarts.getOrElse(index) { 0L }

            popBackStackHandler.postDelayed({ if (!isFinishing) supportFragmentManager.popBackStack() }, transitionStart)
        }

        // schedule an action to run when all pops complete
        popBackStackHandler.postDelayed({ endAction() }, transitionStarts.sum())
    }

    /**
     * Extras take precedence: the data string is parsed only when the extras opened nothing.
     */
    private fun handleIntent(intent: Intent) {
        if (!openFromExtras(intent)) {
            openFromIntentData(intent)
        }
    }

    /**
     * Returns true when it acted: for a search intent, even one without a query, or when the
     * launch extras named content to open. The parsed notification fields are put into the intent
     * before anything else.
     */
    private fun openFromExtras(intent: Intent): Boolean {

        intent.extras?.let {

            // check for notifications data in extra
            // this will be the case when the app is in background and a notification is sent
            val notificationData = it.parseNotificationData()
            intent.putExtras(notificationData)

            if (Intent.ACTION_SEARCH == intent.action) {
                // Search Query
                it.getString(SearchManager.QUERY)?.let {
                    // Without a query extra the search tab gets nothing, but the intent still
                    // counts as handled.
                    searchFragment.search(it)
                }

                return true
            }

            // Launched from Deep Link - Grab video ID if present
            val videoId = it.getLong(LAUNCH_VIDEO_EXTRA, -1)
            val collectionId = it.getLong(LAUNCH_COLLECTION_EXTRA, -1)

            if (onDeepLink(collectionId, videoId)) {
                intent.removeExtra(LAUNCH_VIDEO_EXTRA)
                intent.removeExtra(LAUNCH_COLLECTION_EXTRA)
                return true
            }
        }

        return false
    }

    /**
     * Splits the data string on / = ? & and takes a number that directly follows a "video" or
     * "collection" token, where a later match overwrites an earlier one. For example,
     * ".../collection/12/video/34" gives (12, 34), and "...?video=34" gives (0, 34). An unparsable
     * number leaves 0, which onDeepLink ignores.
     */
    private fun openFromIntentData(intent: Intent): Boolean {

        intent.dataString?.let {

            val pathSegments = it.split('/', '=', '?', '&')
            var collectionId = 0L
            var videoId = 0L

            // For the first segment index - 1 is -1, and getOrNull returns null there instead of
            // reading out of range.
            pathSegments.forEachIndexed { index, s ->
                when (pathSegments.getOrNull(index - 1)) {
                    "video" -> s.toLongOrNull()?.let { videoId = it }
                    "collection" -> s.toLongOrNull()?.let { collectionId = it }
                }
            }

            return onDeepLink(collectionId, videoId)
        }

        return false
    }

    /**
     * Logged-out users get the full gate, with launchOptions.skipStart passed through. Logged-in
     * users get the renew variant, except on sign-in-only brands, which show the expired message
     * and push no screen.
     */
    fun launchSubscriptionGate(launchOptions: LaunchOptions = LaunchOptions()) {
        subscriptionFragmentLaunchOptions = launchOptions

        val fragment = if (!preferences.isLoggedIn) {
            SubscriptionFragment.newInstance(launchOptions.skipStart)

        } else {
            if (Branded.signInOnly) {
                SubscriptionManager.showSubscriptionExpiredMessage(this)
                return
            }

            SubscriptionFragment.newInstanceForRenew()
        }

        showSubscriptionFragment(fragment, launchOptions.launchAnimation.animationArray)
    }

    /**
     * A gate that is being removed counts as absent, so a new one can be pushed while the old one
     * animates out.
     */
    fun findSubscriptionFragment(): SubscriptionFragment? =
        (supportFragmentManager.findFragmentByTag(SUBSCRIPTION_TAG) as? SubscriptionFragment)?.takeIf { !it.isRemoving }

    /**
     * Pushes a gate only if none is present, then fades the splash over 200 ms after
     * SPLASH_SCREEN_DURATION. It goes through navigateToFragment, so with no network only the
     * connection toast shows and no gate is pushed. The default array fades the gate in on push
     * and out on pop.
     */
    private fun showSubscriptionFragment(subscriptionFragment: SubscriptionFragment, overrideAnimations: IntArray = intArrayOf(
            R.anim.fade_in, 0, 0, R.anim.fade_out)) {
        if (findSubscriptionFragment() == null) {
            navigateToFragment(
                destination = subscriptionFragment,
                fragmentTag = SUBSCRIPTION_TAG,
                overrideAnimations = overrideAnimations
            )

            splashScreen?.let {
                it.animate()
                    .alpha(0F)
                    .setDuration(200)
                    .setStartDelay(SPLASH_SCREEN_DURATION)
                    .withEndAction { it.visibility = View.GONE }
            }
        }
    }

    /**
     * For a logged-in user the subscription check always runs, but it acts only when
     * fromUserAction is true and the completed result is NEED_RENEW. Logged-out users who can't
     * browse get the gate at once, and that branch uses default LaunchOptions rather than
     * launchOptions.
     */
    fun launchSubscriptionGateIfNeeded(fromUserAction: Boolean = false,
                                       launchOptions: LaunchOptions = LaunchOptions(launchAnimation = LaunchAnimation.FADE)) {
        if (preferences.isLoggedIn) {

            subscriptionHandler?.let {
                SubscriptionManager(this, it)
                        .isSubscriber(preferences.userEmail) { result ->
                            if (fromUserAction && result is SubscriptionManager.Result.Completed) {
                                when (result.value) {
                                    // Subscription expired but can renew
                                    SubscriptionManager.SubscriptionStatusResult.NEED_RENEW -> {
                                        if (Branded.signInOnly) {
                                            SubscriptionManager.showSubscriptionExpiredMessage(this)
                                        } else {
                                            launchSubscriptionGate(launchOptions)
                                        }
                                    }
                                    else -> Unit
                                }
                            }
                        }
            }

        } else {
            // isLoggedIn is already false here. The gate shows unless browsing was enabled, for
            // example by a deep link or a hidden welcome gate.
            if (!preferences.isBrowsingEnabled && !preferences.isLoggedIn) {
                launchSubscriptionGate()
            }
        }
    }

    /**
     * Compares against the top back-stack fragment, or against the shown tab when nothing is
     * pushed.
     */
    fun isFragmentVisible(fragment: Fragment) = fragment == visibleFragment

    /**
     * Walks down from startIndex and returns the first BaseFragment that isn't fragment, skipping
     * entries whose name finds no BaseFragment. Below the bottom entry it returns the shown tab.
     * For example, with entries [collection, video] and fragment = video, it returns the
     * collection fragment.
     */
    fun findFragmentBehind(fragment: Fragment, startIndex: Int = supportFragmentManager.backStackEntryCount - 1): Fragment? {
        val frag = if (startIndex >= 0) {
            val backStackEntry = supportFragmentManager.getBackStackEntryAt(startIndex)
            (supportFragmentManager.findFragmentByTag(backStackEntry.name) as? BaseFragment)?.takeIf { it != fragment }
            ?: findFragmentBehind(fragment, startIndex - 1) // skip the given fragment and non BaseFragment entries
        } else {
            visibleTabFragment
        }

        return frag
    }

    /**
     * Works because navigateTo uses the same string as the fragment tag and the back-stack entry
     * name, so the top entry's name finds its fragment.
     */
    private val visibleFragment: Fragment?
        get() {
            val index = supportFragmentManager.backStackEntryCount - 1

            return if (index >= 0) {
                val backStackEntry = supportFragmentManager.getBackStackEntryAt(index)
                supportFragmentManager.findFragmentByTag(backStackEntry.name)

            } else {
                visibleTabFragment
            }
        }

    /**
     * Presses are handled in this order. Presses within 500 ms of a push are ignored. The tab's
     * child stack is popped when it has entries and no gate or expanded video detail is present.
     * Otherwise the top pushed fragment handles the press or is popped, then the visible fragment
     * may handle it, and finally the quit toast decides whether to exit.
     */
    override fun onBackPressed() {

        val currentTime = System.currentTimeMillis()

        if (currentTime - lastFragmentCommit < BACK_DISABLED_DURATION) {
            return // back key should be disabled during this time
        }

        // check for different state in the current fragment stack before clearing it
        val tabFragmentManager = visibleTabFragment?.childFragmentManager
        val isSubscriptionFragmentVisible = findFragment<SubscriptionFragment>(supportFragmentManager)?.isAdded == true
        // True when no video detail exists or the one that exists reports collapsed; `!= false`
        // turns the null from a missing fragment into true.
        val isVideoDetailCollapsedOrNotVisible = findFragment<VideoDetailFragment>(supportFragmentManager)?.isCollapsed() != false
        val shouldClearChildFragmentsBackStack = when {
            isSubscriptionFragmentVisible -> true // if there's a subscription fragment, do not check the video one
            !isVideoDetailCollapsedOrNotVisible -> true
            else -> false
        }
        // A missing child manager gives -1, which keeps this false without a separate null check.
        val hasBackStackInFragment = (tabFragmentManager?.backStackEntryCount ?: -1) > 0

        if (shouldClearChildFragmentsBackStack || tabFragmentManager == null || !hasBackStackInFragment) {

            // notify BaseFragment onBackPressed event
            val stackCount = supportFragmentManager.backStackEntryCount

            if (stackCount > 0) {
                val backStackEntry = supportFragmentManager.getBackStackEntryAt(stackCount - 1)
                val fragment = supportFragmentManager.findFragmentByTag(backStackEntry.name)

                // let the top fragment on the stack handle back press
                val isBackPressHandled = (fragment as? BaseFragment)?.onBackPressed() ?: false

                // clear authentication listener
                if (fragment is AuthenticationObserver) {
                    // Unregistered before the handled check, so this happens whether or not the
                    // fragment consumes the press.
                    unregisterAuthenticationObserver(fragment)
                }

                // exit if back press is handled
                if (isBackPressHandled) {
                    return
                }

                // A gate shown to a logged-out user who can't browse is never popped. The press
                // falls through to the visible fragment and the quit toast.
                if (fragment is SubscriptionFragment && !preferences.isLoggedIn && !preferences.isBrowsingEnabled) {
                    // do nothing
                } else {
                    // pop fragment
                    try {
                        // A failed pop is printed, and the press is still treated as consumed.
                        supportFragmentManager.popBackStack()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    return
                }
            }

            // default back press behavior
            val defaultFragment = visibleFragment

            if (defaultFragment is BaseFragment) {
                if (defaultFragment.onBackPressed()) {
                    return
                }
            }

            // exit app if the quit message is currently shown
            if (quitMessage != null && System.currentTimeMillis() - quitMessageShownAt < QUIT_MESSAGE_DURATION) {
                quitMessage?.cancel()
                this@HomeActivity.finish()

            } else {
                quitMessageShownAt = System.currentTimeMillis()
                quitMessage = (quitMessage ?: Toast.makeText(this@HomeActivity, R.string.general_quit_app_message_text_google, Toast.LENGTH_LONG)).also {
                    it.show()
                }
            }

        } else {
            // Reached only when the tab has its own stack and no gate or expanded video detail is
            // present, so only the tab's top child is popped.
            tabFragmentManager.popBackStack()
        }
    }

    /**
     * Reuses screens already on the stack before pushing a new one. A video detail on the stack
     * loads the new video in place. A non-category collection on the stack loads the new
     * collection and drops the video detail entry with everything above it. Otherwise the
     * destination is pushed when online, or when offline only for a video whose download has
     * completed.
     */
    fun navigateToFragment(destination: Fragment, fragmentTag: String? = null, sharedView: View? = null, overrideAnimations: IntArray? = null) {
        val isVideoDetailFragment = destination is VideoDetailFragment

        // Refresh or navigate from collection to video
        if (isVideoDetailFragment) {
            (supportFragmentManager.findFragmentByTag(VideoDetailFragment::class.java.name) as? VideoDetailFragment)?.let {
                destination.arguments?.let { arguments ->
                    it.loadNewVideo(arguments)
                }
                return // do not add fragment to stack all the way through
            }

            // Navigate from video to collection
        } else if (destination is CollectionFragment) {

            with (supportFragmentManager) {
                // Check if there is a collection fragment in back stack
                for (index in backStackEntryCount - 1 downTo 0) {
                    val entry = getBackStackEntryAt(index)

                    when (val backFragment = findFragmentByTag(entry.name)) {
                        is CollectionFragment -> {
                            if (!backFragment.isCategoryFragment()) {
                                destination.arguments?.let {
                                    backFragment.loadCollection(it)
                                }

                                // Remove video fragment; we're already in the collection that was tapped
                                popBackStack(VideoDetailFragment::class.java.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)

                                return
                            }
                        }
                    }
                }

                // remove any video fragments laying about
                popBackStackImmediate(VideoDetailFragment::class.java.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        }

        // Offline, the completed-download check runs on an io thread and its errors are ignored.
        // Destinations other than a video detail get the connection toast at once.
        if (ConnectivityHelper.hasNetworkAccess) {
            navigateTo(destination, fragmentTag, sharedView, overrideAnimations)

        } else if (isVideoDetailFragment) {
            destination.arguments?.let {
                // Bundle.getLong returns 0 when VIDEO_ID is missing.
                val videoId = it.getLong(VideoDetailFragment.VIDEO_ID)
                offlineContentApi
                    .hasCompleted(videoId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                        onError = { },
                        onSuccess = {
                            if (it) {
                                navigateTo(destination, fragmentTag, sharedView, overrideAnimations)
                            } else {
                                VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
                            }
                        })
                    .addToContainer(compositeDisposable)
            }

        } else {
            VHXApplication.showToast(R.string.general_errors_generic_check_connection_error)
        }
    }

    /**
     * Each push hides the current top fragment and adds the destination to the shared container on
     * the back stack, so a pop reveals the screen below. Nothing happens while the activity is
     * finishing.
     */
    private fun navigateTo(destination: Fragment, fragmentTag: String? = null, sharedView: View? = null, overrideAnimations: IntArray? = null) {
        if (!isFinishing) {
            supportFragmentManager.beginTransaction().also {
                it.setReorderingAllowed(true)

                val transitionName = sharedView?.let(ViewCompat::getTransitionName)

                // Without a shared view that has a transition name, the animation array is used as
                // enter, exit, pop-enter and pop-exit, so it needs at least four items. Otherwise
                // the view becomes a shared element, and its name goes into the destination's
                // arguments under transition_name when the destination has arguments.
                if (sharedView == null || transitionName == null) {
                    val animationArray = overrideAnimations ?: DEFAULT_NAV_ANIMATIONS
                    it.setCustomAnimations(animationArray[0], animationArray[1], animationArray[2], animationArray[3])

                } else {
                    destination.arguments?.putString("transition_name", transitionName)

                    it.addSharedElement(sharedView, transitionName)
                    // Pop-exit is a fade on tablets and a push-down on other devices.
                    it.setCustomAnimations(0, R.anim.slow_fade_out, 0, if (Device.type === Device.Type.TABLET) R.anim.slow_fade_out else R.anim.push_down_out)
                }

                lastFragmentCommit = System.currentTimeMillis()

                // Add auth listener
                if (destination is AuthenticationObserver) {
                    registerAuthenticationObserver(destination)
                }

                // The screen below is hidden rather than removed, so its state and view survive
                // until this entry is popped.
                visibleFragment?.let(it::hide)

                // Every video detail gets the full class name as its tag, whatever tag was passed;
                // navigateToFragment and the inclusive pops look it up by that name.
                val tag = if (destination is VideoDetailFragment) VideoDetailFragment::class.java.name else fragmentTag
                it.add(R.id.tab_content_container, destination, tag)
                it.addToBackStack(tag)

                // Only the subscription gate may commit after state is saved. Other pushes use
                // commit, which throws IllegalStateException in that case.
                if (fragmentTag == SUBSCRIPTION_TAG) {
                    it.commitAllowingStateLoss()
                } else {
                    it.commit()
                }
            }
        }
    }

    private fun registerAuthenticationObservers() {
        // Collects every attached fragment that observes auth changes, plus listsFragment even if
        // it isn't attached.
        authenticationObservers.addAll(supportFragmentManager.fragments.filterIsInstance<AuthenticationObserver>())
        registerAuthenticationObserver(listsFragment)
    }

    private fun registerAuthenticationObserver(authenticationObserver: AuthenticationObserver) {
        authenticationObservers.add(authenticationObserver)
    }

    private fun unregisterAuthenticationObservers() {
        authenticationObservers.clear()
    }

    private fun unregisterAuthenticationObserver(authenticationObserver: AuthenticationObserver) {
        authenticationObservers.remove(authenticationObserver)
    }

    /**
     * Returns the first attached fragment of type T that isn't being removed, or null.
     */
    private inline fun <reified T : Fragment> findFragment(fragmentManager: FragmentManager): T? =
        fragmentManager.fragments.asSequence().filterIsInstance<T>().firstOrNull { !it.isRemoving }

    fun signOutPressed() {
        openSignOutDialog()
    }

    /**
     * Downloads and offline content are wiped when a previously logged-out state leads to a
     * different email. Observers and authenticationLiveData are notified only when the login state
     * differs from the cached flag or the permission result changed. Purchases are fetched in
     * either case, and a shown profile tab switches to browse.
     */
    fun onSubscribeSuccess() {
        // Equal emails, meaning the same account signing in again, keep the downloads.
        if (!isAuthenticated && preferences.previousEmail != preferences.userEmail) {
            // Clear downloads when switching accounts
            DLManager.clearDownloads()
            VimeoOTTApiClient.clearOfflineContent()
        }

        val isLoggedIn = preferences.isLoggedIn
        // Read before the update so that the callback can tell whether permission changed.
        val isGrantedPermission = PermissionManager.hasPermission()

        PermissionManager.updatePermissionStatus(this) { permissionGranted ->
            if (isAuthenticated != isLoggedIn || isGrantedPermission != permissionGranted) {
                isAuthenticated = isLoggedIn
                authenticationObservers.forEach { it.onAuthenticateStateChanged(isLoggedIn) }
                authenticationLiveData.postValue(isAuthenticated)
            }

            fetchPurchases()
        }

        // An identity check against the pre-built profile instance.
        if (visibleTabFragment === profileFragment) {
            selectTab(HomeTabBarFragment.HomeTabBarItem.BROWSE)
        }
    }

    /**
     * Skipped when the brand disables casting or when Google Play services are unavailable. Only a
     * MediaRouteButton action view is set up, and any exception is logged instead of thrown.
     */
    fun setUpMediaRouteButton(menu: Menu, id: Int) {
        try {
            if (Branded.disableChromeCast) {
                return
            }

            val productResultForPlayServices = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(applicationContext)

            if (productResultForPlayServices == ConnectionResult.SUCCESS) {
                menu.findItem(id).actionView?.let {
                    if (it is MediaRouteButton) {
                        val mediaRouteItem = CastButtonFactory.setUpMediaRouteButton(it.context, menu, id)

                        if (mediaRouteItem == null) {
                            return
                        }
                    }
                }
            }
        } catch (e: Exception) {
            debugLog("setUpMediaRouteButton()", e)
        }
    }

    /**
     * The action bar height, plus the cast mini controller's height while that view is visible.
     * Session start and end call onTabBarHeightChanged on the visible tab.
     */
    val tabBarHeight: Int get() {
        var tabHeight = Device.actionBarHeight
        val miniControllerView = supportFragmentManager.findFragmentById(R.id.castMiniController)?.view

        miniControllerView?.takeIf { it.visibility == View.VISIBLE }?.let {
            tabHeight += it.height
        }

        return tabHeight
    }

    /**
     * Count and list are zipped, so the badge action runs only once both succeed. An error in
     * either one goes to the ignore handler.
     */
    private fun fetchPurchases() {
        if (preferences.isLoggedIn) {
            VimeoOTTApiClient.PurchaseApiClient.getPurchasesCount()
                .zipWith(VimeoOTTApiClient.PurchaseApiClient.getPurchases(), PurchaseCountZipper())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = IgnoreFetchPurchasesError::invoke, onSuccess = ShowLibraryBadgeAction::invoke)
                .addTo(compositeDisposable)
        }
    }

    override fun onSessionStarted() {
        super.onSessionStarted()
        visibleTabFragment?.onTabBarHeightChanged()
    }

    override fun onSessionEnded() {
        super.onSessionEnded()
        visibleTabFragment?.onTabBarHeightChanged()
    }

    companion object {

        /**
         * Key under which onSaveInstanceState writes the visible tab's tag.
         */
        private const val VISIBLE_TAB_FRAGMENT_TAG = "VISIBLE_FRAGMENT_TAG"
        private const val CURRENT_TAB_TAG = "CURRENT_TAB_TAG"

        const val LAUNCH_VIDEO_EXTRA = "LaunchVideoExtra"
        const val LAUNCH_COLLECTION_EXTRA = "LaunchCollectionExtra"

        /**
         * Mutable, so other code can change the splash timings. Both values are in ms.
         */
        var DISMISS_SPLASH_DELAY: Long = 400
        var SPLASH_SCREEN_DURATION: Long = 1500
        /**
         * Enter, exit, pop-enter and pop-exit animations, in setCustomAnimations order.
         */
        val DEFAULT_NAV_ANIMATIONS = intArrayOf(
                R.anim.push_up_in,
                R.anim.fade_out,
                R.anim.fade_in,
                R.anim.push_down_out)

        /**
         * Serves as both the gate's fragment tag and its back-stack name. navigateTo also chooses
         * commitAllowingStateLoss by this value.
         */
        const val SUBSCRIPTION_TAG = "SUBSCRIPTION_FRAGMENT"
        private const val BACK_DISABLED_DURATION = 500L
        // How long a Toast.LENGTH_LONG stays on screen
        private const val QUIT_MESSAGE_DURATION = 3500L
    }
}
