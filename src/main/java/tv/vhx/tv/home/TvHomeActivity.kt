package tv.vhx.tv.home

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.applyTheme
import tv.vhx.extension.createSubscriptionHandler
import tv.vhx.inapp.SubscriptionHandler
import tv.vhx.permission.PermissionManager
import tv.vhx.tv.TvBaseFragment
import tv.vhx.tv.player.TvPlaybackFragment
import tv.vhx.tv.subscription.TvSubscriptionFragment
import tv.vhx.ui.subscription.stepviews.signup.TwoFactorAuth

/**
 * The TV app's activity (the leanback launcher): the home of the brand's collections, with the
 * screens it opens (player, settings, the TV subscription flow) stacked over it. A user who must
 * sign in or subscribe gets the subscription flow at start. It keeps the store's subscription
 * handler and gives its screens the back key first.
 */
class TvHomeActivity : AppCompatActivity(), TwoFactorAuth {

    /**
     * Made in onCreate and released in onDestroy; resume and activity results pass through to it.
     */
    var subscriptionHandler: SubscriptionHandler? = null

    private val currentFragment: Fragment?
        get() = supportFragmentManager.findFragmentById(R.id.tv_home_container)

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        // Leanback's own attributes, for its fragments, under the app's theme.
        theme.applyStyle(R.style.Theme_Leanback, false)
        // Both theme steps come before super.onCreate and setContentView, so restored fragments
        // and the layout are inflated with them.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_home)
        subscriptionHandler = createSubscriptionHandler()
        // After re-creation, the fragment manager restores the home and any stacked screens;
        // adding again would duplicate them.
        if (savedInstanceState == null) {
            // commitNow, so the home is already the current fragment when the subscription flow
            // hides it.
            supportFragmentManager.beginTransaction().add(R.id.tv_home_container, TvHomeFragment()).commitNow()
            showSubscriptionIfNeeded()
        }
    }

    /** Signed out: the flow from its start; signed in without a subscription: its plans. Not once the user chose to browse. */
    private fun showSubscriptionIfNeeded() {
        val preferences = VHXApplication.preferences
        // Signed in, the server's answer comes later, and the plans open over the home only when
        // it refuses.
        when {
            preferences.isBrowsingEnabled -> Unit
            !preferences.isLoggedIn -> navigateToFragment(TvSubscriptionFragment.newInstance(TvSubscriptionFragment.LaunchMode.START))
            else -> PermissionManager.updatePermissionStatus(this) { granted ->
                if (!granted) navigateToFragment(TvSubscriptionFragment.newInstance(TvSubscriptionFragment.LaunchMode.RENEW))
            }
        }
    }

    /** Shows [fragment] over the current screen; back (or popping its tag) returns to it. */
    fun navigateToFragment(fragment: Fragment) {
        // The class name is the tag, so popping the back stack by that name returns to the screen
        // below.
        val tag = fragment.javaClass.name
        supportFragmentManager.beginTransaction().apply {
            // Hidden, not removed, so the screen below keeps its state; popping the entry shows it
            // again.
            currentFragment?.let { hide(it) }
            add(R.id.tv_home_container, fragment, tag)
            addToBackStack(tag)
        }.commit()
    }

    /** Asks the server again what the signed-in user may watch; the home loads again for that user (rows and settings, Sign out included). */
    fun updatePermission() {
        PermissionManager.updatePermissionStatus(this) {
            // Only the home fragments load again; other screens keep what they show.
            supportFragmentManager.fragments.filterIsInstance<TvHomeFragment>().forEach { it.load() }
        }
    }

    override fun onResume() {
        super.onResume()
        subscriptionHandler?.onResume()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        subscriptionHandler?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Released before super, while the activity is still whole.
        subscriptionHandler?.onDestroy()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The current screen gets the back key first; anything that is not a TvBaseFragment, or
        // that returns false, falls back to the default.
        if ((currentFragment as? TvBaseFragment)?.onBackPressed() != true) super.onBackPressed()
    }

    /**
     * Only the player screen gets keys first; what it does not take goes through the normal
     * dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean =
        (currentFragment as? TvPlaybackFragment)?.dispatchKeyEvent(event) == true || super.dispatchKeyEvent(event)

    override fun onGenericMotionEvent(event: MotionEvent?): Boolean =
        (currentFragment as? TvPlaybackFragment)?.onGenericMotionEvent(event) == true || super.onGenericMotionEvent(event)
}
