package tv.vhx.ui.subscription

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.Shadows.shadowOf
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.extension.applyTheme
import tv.vhx.extension.createSubscriptionHandler
import tv.vhx.inapp.SubscriptionHandler
import tv.vhx.ui.subscription.stepviews.AbstractStepView

/**
 * A host for the subscription steps in tests, as the app's subscription screens host them: the
 * store's subscription handler, a manager, the stored step shown at start and followed on. Used for
 * the TV steps until their screen (TvSubscriptionFragment) is in the build.
 */
class StepHost : AppCompatActivity() {
    lateinit var handler: SubscriptionHandler
    lateinit var manager: SubscriptionManager
    var step: SubscriptionStep<AbstractStepView>? = null
    var finished = false
    private lateinit var container: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        super.onCreate(savedInstanceState)
        container = FrameLayout(this).also { setContentView(it) }
        handler = createSubscriptionHandler()
        manager = SubscriptionManager(this, handler)
        show(manager.currentSubscriptionStep)
    }

    override fun onResume() {
        super.onResume()
        handler.onResume()
        step?.onResume()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        handler.onActivityResult(requestCode, resultCode, data)
    }

    fun show(next: SubscriptionStep<AbstractStepView>) {
        next.onNavigationCallback = { action ->
            when (action) {
                is NavigationActionType.Next -> show(action.nextStep)
                is NavigationActionType.Back -> show(action.previousStep)
                NavigationActionType.Finish -> finished = true
            }
        }
        step = next
        manager.currentSubscriptionStep = next
        container.removeAllViews()
        next.view?.let { container.addView(it) }
    }

    fun <T : View> find(id: Int): T = step!!.view!!.findViewById(id)
}

/** Runs the main looper until [done], while the servers and the store answer on their threads. */
fun waitUntil(timeoutMillis: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!done()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}
