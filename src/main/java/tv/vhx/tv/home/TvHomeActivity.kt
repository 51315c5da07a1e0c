package tv.vhx.tv.home

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import tv.vhx.extension.applyTheme
import tv.vhx.extension.createSubscriptionHandler
import tv.vhx.inapp.SubscriptionHandler
import tv.vhx.permission.PermissionManager
import tv.vhx.tv.TvBaseFragment

/**
 * The TV app's activity. So far the host of the TV subscription flow (TvSubscriptionFragment): it
 * keeps the store's subscription handler and gives its fragments the back key first.
 */
class TvHomeActivity : AppCompatActivity() {

    var subscriptionHandler: SubscriptionHandler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        super.onCreate(savedInstanceState)
        subscriptionHandler = createSubscriptionHandler()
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
        subscriptionHandler?.onDestroy()
        super.onDestroy()
    }

    /** Asks the server again what the signed-in user may watch. */
    fun updatePermission() {
        PermissionManager.updatePermissionStatus(this) {}
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val handled = supportFragmentManager.fragments.filterIsInstance<TvBaseFragment>().lastOrNull()?.onBackPressed() == true
        if (!handled) super.onBackPressed()
    }
}
