package tv.vhx.extension

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.inapp.AmazonSubscriptionHandler
import tv.vhx.inapp.GoogleSubscriptionHandler
import tv.vhx.inapp.SubscriptionHandler
import tv.vhx.util.Branded

/** Logs at debug level when the brand is a debug build; a String receiver is the tag. */
fun Any.debugLog(message: String, throwable: Throwable? = null) {
    // Returns before the tag is built, so non-debug brands do no logging work.
    if (!Branded.debug) return
    val tag = this as? String ?: this::class.java.simpleName
    Log.d(tag, message, throwable)
}

/**
 * The disposable is then disposed along with the container.
 */
fun Disposable.addToContainer(container: CompositeDisposable) {
    container.add(this)
}

fun Boolean.asInt(): Int = if (this) 1 else 0

/** Maps every item, leaving out those that map to null. */
inline fun <T, R : Any> Iterable<T>.flattenMap(transform: (T) -> R?): List<R> = mapNotNull(transform)

/** The activity behind a context, unwrapping context wrappers. */
fun getAsActivity(context: Context?): Activity? {
    var current = context
    // Null, a context that is not a wrapper, or a chain with no activity gives null.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/** Builds and shows a dialog, unless the context's activity is finishing or gone. */
fun Context.showDialogIfNotFinishing(setup: (AlertDialog.Builder) -> Unit) {
    val activity = getAsActivity(this)
    if (activity == null || activity.isFinishing) return
    // The builder gets the activity found, not this context.
    AlertDialog.Builder(activity).also(setup).show()
}

/** Sets the app's theme; call before setContentView. */
fun Activity.applyTheme() {
    setTheme(R.style.AppTheme)
}

/**
 * Picture-in-picture exists from API 24 (N). Below that, or without an activity, this is false.
 */
fun Fragment.isInPictureInPictureMode(): Boolean =
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity?.isInPictureInPictureMode == true

/** The store the app was installed from handles its subscriptions: Amazon's, else Google Play's. */
fun FragmentActivity.createSubscriptionHandler(): SubscriptionHandler =
    if (VHXApplication.wasInstalledFromAmazon) AmazonSubscriptionHandler(this) else GoogleSubscriptionHandler(this)
