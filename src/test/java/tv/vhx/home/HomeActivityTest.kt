/*
 * Starts HomeActivity, and its tablet variant, through startHome against a fresh API server for
 * each test. It checks the first screen for signed-out and signed-in users, launch intents, tab
 * navigation and back handling, the Lists badge after the app returns from the background, and
 * signing in from the gate and signing out. Preferences set before startHome decide the first
 * screen. Most steps wait with idleMainUntil for a fragment or view, since data and fragment
 * transactions complete on later main-looper turns.
 */
package tv.vhx.home

import android.app.SearchManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.api.ApiServer
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.browse.BrowseAdapter
import tv.vhx.browse.BrowseFragment
import tv.vhx.collection.CollectionFragment
import tv.vhx.idleMainUntil
import tv.vhx.lists.ListsFragment
import tv.vhx.permission.PermissionManager
import tv.vhx.profile.ProfileFragment
import tv.vhx.search.SearchFragment
import tv.vhx.signIn
import tv.vhx.startApiServer
import tv.vhx.tablet.HomeTabletActivity
import tv.vhx.ui.subscription.SubscriptionFragment
import tv.vhx.video.VideoDetailFragment
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {

    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        server = startApiServer()
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * The texts gathered by shownTexts from the whole window.
     */
    private fun HomeActivity.texts() = shownTexts(window.decorView)

    /**
     * Counts only fragments that are still added.
     */
    private fun HomeActivity.hasFragment(type: Class<*>) = supportFragmentManager.fragments.any { type.isInstance(it) && it.isAdded }

    @Test
    fun aSignedOutUserWithoutBrowsingGetsTheSubscriptionGate() {
        val activity = startHome(HomeActivity::class.java).get()
        // Signed out with browsing off, home shows the subscription gate.
        idleMainUntil { activity.findSubscriptionFragment()?.isAdded == true }
    }

    @Test
    fun aSignedInUserGetsTheSplashThenBrowseRowsAndTheTabSurvivesRecreation() {
        signIn("ada@example.com", "harbour1")
        // The controller is kept so the activity can be recreated later.
        val controller = startHome(HomeActivity::class.java)
        idleMainUntil { controller.get().findViewById<View>(R.id.splashscreen).visibility == View.GONE }
        // A lambda, so each poll reads the current activity's adapter again.
        val rows = { (controller.get().findViewById<RecyclerView>(R.id.browse_list).adapter as? BrowseAdapter)?.rows?.map { it.collection.name } }
        idleMainUntil { rows()?.containsAll(listOf("Documentaries", "Harbour Tales")) == true }
        controller.get().selectTab(HomeTabBarItem.LISTS)
        idleMainUntil { controller.get().visibleTabFragment is ListsFragment }
        // Recreation rebuilds the activity, and the selected LISTS tab must come back from saved
        // state.
        controller.recreate()
        idleMainUntil { controller.get().visibleTabFragment is ListsFragment }
        assertEquals(HomeTabBarItem.LISTS, controller.get().homeTabBarFragment?.selectedTabItem)
    }

    @Test
    fun notificationsAndViewLinksOpenTheirScreenAndASearchIntentSearches() {
        fun open(intent: Intent, type: Class<*>): HomeActivity {
            // Resolves each intent through the package manager first, so every launch form is
            // shown to route to HomeActivity.
            val resolved = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)
            assertEquals(HomeActivity::class.java.name, resolved?.activityInfo?.name)
            return startHome(HomeActivity::class.java, intent).get().also { idleMainUntil { it.hasFragment(type) } }
        }
        val home = Intent().setClassName(RuntimeEnvironment.getApplication(), HomeActivity::class.java.name)
        // LAUNCH_VIDEO_EXTRA opens the video's page.
        open(Intent(home).putExtra(HomeActivity.LAUNCH_VIDEO_EXTRA, 102L), VideoDetailFragment::class.java)
        open(Intent(home).putExtra("collection", "10"), CollectionFragment::class.java) // a notification's data, app in background
        open(Intent(Intent.ACTION_VIEW, Uri.parse("vhx://video/101")).addCategory(Intent.CATEGORY_BROWSABLE), VideoDetailFragment::class.java)
        val category = open(Intent(Intent.ACTION_VIEW, Uri.parse("vhx://collection/13")).addCategory(Intent.CATEGORY_BROWSABLE), CollectionFragment::class.java)
        idleMainUntil { category.collectionOffersSort() }

        // The search intent lands on Browse; selecting the Search tab then shows the result for
        // the query.
        val search = Intent(Intent.ACTION_SEARCH).setPackage(RuntimeEnvironment.getApplication().packageName).putExtra(SearchManager.QUERY, "harbour")
        val activity = open(search, BrowseFragment::class.java)
        activity.selectTab(HomeTabBarItem.SEARCH)
        idleMainUntil { activity.texts().contains("The Harbour") }
    }

    @Test
    fun tabsOpenTheirScreensReselectPopsBackReturnsAndTwoBacksQuit() {
        VHXApplication.preferences.isBrowsingEnabled = true
        val activity = startHome(HomeActivity::class.java).get()
        // Each tab button shows its fragment; Browse comes last, so the steps after it start
        // there.
        mapOf(HomeTabBarItem.SEARCH to SearchFragment::class.java, HomeTabBarItem.LISTS to ListsFragment::class.java,
            HomeTabBarItem.PROFILE to ProfileFragment::class.java, HomeTabBarItem.BROWSE to BrowseFragment::class.java).forEach { (tab, type) ->
            activity.findViewById<View>(tab.viewId).performClick()
            idleMainUntil { type.isInstance(activity.visibleTabFragment) }
        }
        activity.selectTab(HomeTabBarItem.PROFILE)
        // A signed-out visitor's profile shows the account and sign-in texts.
        idleMainUntil { activity.texts().containsAll(listOf("Your Harbour Films account", "Signing in to Harbour Films")) }
        activity.selectTab(HomeTabBarItem.BROWSE)

        activity.navigateToFragment(CollectionFragment.newInstance(13), "13")
        idleMainUntil { activity.supportFragmentManager.backStackEntryCount == 1 }
        // Tapping Browse again while a collection is on top pops the back stack.
        activity.findViewById<View>(R.id.tab_browse).performClick()
        idleMainUntil { activity.supportFragmentManager.backStackEntryCount == 0 }

        activity.navigateToFragment(CollectionFragment.newInstance(13), "13")
        idleMainUntil { activity.supportFragmentManager.backStackEntryCount == 1 }
        Thread.sleep(600) // back is ignored right after a navigation
        activity.onBackPressed()
        idleMainUntil { activity.supportFragmentManager.backStackEntryCount == 0 }

        // At the tab root the first back leaves the activity open and the second finishes it.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theListsBadgeFollowsAfterTheAppCameBackFromTheBackground() {
        VHXApplication.preferences.isBrowsingEnabled = true
        // Off before the start, so the badge showing later proves an update after resume.
        NotificationBadgeManager.updateShowBadgeForLibrary(false)
        val controller = startHome(HomeActivity::class.java)
        controller.pause().stop().restart().resume() // restart starts it again
        // Turned on only once the activity has resumed.
        NotificationBadgeManager.updateShowBadgeForLibrary(true)
        idleMainUntil { controller.get().findViewById<View>(R.id.tab_badge).isShown }
        // Turned off again so the flag isn't left on.
        NotificationBadgeManager.updateShowBadgeForLibrary(false)
    }

    @Test
    fun signingInFromTheGateRefreshesAndSignOutAsksThenRestarts() {
        val controller = startHome(HomeActivity::class.java)
        val activity = controller.get()
        idleMainUntil { activity.findSubscriptionFragment()?.isAdded == true }
        signIn("ada@example.com", "harbour1")
        // Reports the sign-in to the activity; permission, the badge and My List are then
        // refreshed and awaited.
        activity.onSubscribeSuccess()
        val myList = VimeoOTTApiClient.product(tv.vhx.branded.BrandedManager.getBrandedProduct()).myListManager
        idleMainUntil { PermissionManager.hasPermission() && activity.findViewById<View>(R.id.tab_badge).isShown }
        // Collection 10 is on the server's My List once the refresh is done.
        idleMainUntil { myList.isOnMyList(tv.vhx.api.models.collection.Collection().also { it.id = 10 }) }

        // Pops the gate off the back stack.
        activity.supportFragmentManager.popBackStackImmediate()
        activity.selectTab(HomeTabBarItem.PROFILE)
        idleMainUntil { activity.findViewById<View>(R.id.profile_sign_in_out_button)?.isShown == true }
        activity.findViewById<View>(R.id.profile_sign_in_out_button).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Still signed in while the dialog is open; signing out waits for confirmation.
        assertTrue(VHXApplication.preferences.isLoggedIn)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the queued sign-out work before checking the result.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(VHXApplication.preferences.isLoggedIn)
        // Signing out finishes this activity and starts a new HomeActivity.
        assertTrue(activity.isFinishing)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, next.component?.className)
        // As Android restarts: the old screen pauses, the new one starts and resumes, then the old one goes.
        controller.pause()
        // The new activity is built from the started intent.
        val restarted = Robolectric.buildActivity(HomeActivity::class.java, next).setup()
        controller.stop().destroy()
        // The restarted activity is torn down as well, so it doesn't outlive the test.
        restarted.pause().stop().destroy()
    }

    @Test
    @Config(qualifiers = "sw720dp")
    fun theTabletActivityStartsTheSameWay() {
        VHXApplication.preferences.isBrowsingEnabled = true
        val activity = startHome(HomeTabletActivity::class.java).get()
        // The tablet activity has a tab bar fragment too.
        assertNotNull(activity.homeTabBarFragment)
        idleMainUntil { activity.visibleTabFragment is BrowseFragment && "Harbour Tales" in activity.texts() }
    }
}
