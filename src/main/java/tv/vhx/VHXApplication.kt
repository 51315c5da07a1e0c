package tv.vhx

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.google.firebase.FirebaseApp
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.local.VimeoOttDatabase
import tv.vhx.util.Device
import tv.vhx.util.Preferences

open class VHXApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = this
        preferences = Preferences(this)
        FirebaseApp.initializeApp(this)
        AnalyticsClient.initLibraries()
    }

    companion object {

        private const val AMAZON_INSTALLER = "com.amazon.venezia"

        lateinit var context: Context
            private set

        lateinit var preferences: Preferences
            private set

        /** The app's Room database, opened on first use. */
        val database: VimeoOttDatabase by lazy { VimeoOttDatabase.create() }

        val uiHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

        val res: Resources
            get() = context.resources

        val version: String
            get() = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()

        /** True when the Amazon Appstore installed the app: billing then goes through Amazon. */
        val wasInstalledFromAmazon: Boolean
            get() = context.packageManager.getInstallerPackageName(context.packageName) == AMAZON_INSTALLER

        fun getString(@StringRes resId: Int): String = context.getString(resId)

        fun getColor(@ColorRes resId: Int): Int = ContextCompat.getColor(context, resId)

        fun showToast(@StringRes resId: Int) = showToast(getString(resId))

        fun showToast(message: String) {
            uiHandler.post { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() }
        }

        /** Forgets the signed-in user. */
        fun signOut() {
            preferences.signOut()
        }

        /** Starts the app again from its launcher activity, in a fresh task. */
        fun restart(activity: Activity) {
            val packageManager = activity.packageManager
            val intent = if (Device.type == Device.Type.TV) {
                packageManager.getLeanbackLaunchIntentForPackage(activity.packageName)
            } else {
                packageManager.getLaunchIntentForPackage(activity.packageName)
            } ?: return
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            activity.startActivity(intent)
            activity.finish()
        }

        /** Restarts as [restart] does, and also ends this process so every singleton starts anew. */
        fun fullRestart(activity: Activity) {
            restart(activity)
            Process.killProcess(Process.myPid())
        }
    }
}
