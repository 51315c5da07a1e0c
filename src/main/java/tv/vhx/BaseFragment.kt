package tv.vhx

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.home.HomeActivity

/**
 * Base of the app's screens: back handling, tab bar height changes, and the app moving to the
 * background or foreground (from the process lifecycle).
 */
abstract class BaseFragment : Fragment() {

    /** The screen analytics names this one by, if any: sent each time it shows. */
    open val screen: Screen? = null

    /** The home screen this one is shown in (none on TV). */
    val homeActivity: HomeActivity?
        @JvmName("homeActivity") get() = activity as? HomeActivity

    fun getHomeActivity(): HomeActivity? = homeActivity

    // addObserver replays ON_START when the app is already started: only later starts count.
    private var observingProcess = false

    private val processObserver = object : LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onStart() {
            if (observingProcess) onEnteredForeground()
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onStop() = onEnteredBackground()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ProcessLifecycleOwner.get().lifecycle.addObserver(processObserver)
        observingProcess = true
    }

    override fun onResume() {
        super.onResume()
        if (!isHidden) sendScreenEvent()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden && isResumed) sendScreenEvent()
    }

    private fun sendScreenEvent() {
        screen?.let { AnalyticsClient.sendScreenEvent(it) }
    }

    override fun onDestroy() {
        ProcessLifecycleOwner.get().lifecycle.removeObserver(processObserver)
        super.onDestroy()
    }

    fun inflate(inflater: LayoutInflater, @LayoutRes layoutRes: Int, container: ViewGroup?): View? =
        onInflate(inflater, inflater.inflate(layoutRes, container, false), container)

    /** Lets a base wrap the inflated screen. */
    protected open fun onInflate(inflater: LayoutInflater, content: View, container: ViewGroup?): View? = content

    fun <T : View> findViewById(@IdRes id: Int): T? = view?.findViewById(id)

    /** True when the screen handled back itself. */
    open fun onBackPressed(): Boolean = false

    open fun onTabBarHeightChanged() {}

    /** The app came back to the foreground (not on the first start). */
    open fun onEnteredForeground() {}

    open fun onEnteredBackground() {}
}
