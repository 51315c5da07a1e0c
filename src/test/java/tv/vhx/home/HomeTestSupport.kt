package tv.vhx.home

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import androidx.appcompat.widget.Toolbar
import org.robolectric.android.controller.ActivityController
import tv.vhx.R
import tv.vhx.collection.CollectionFragment
import tv.vhx.idleMainUntil

/**
 * Controllers of home screens started by startHome. They live as long as the process, so a later
 * call can close screens left by an earlier test.
 */
private val started = mutableListOf<ActivityController<*>>()

/**
 * Starts [type] (HomeActivity or the tablet one) with [intent] and waits for its first tab; the
 * home screens started before are closed (they share the app's LiveData observers).
 */
fun <T : HomeActivity> startHome(type: Class<T>, intent: Intent? = null): ActivityController<T> {
    // A test may already have destroyed its screen; the lifecycle calls can then throw, so they
    // are ignored.
    started.forEach { runCatching { it.pause().stop().destroy() } }
    started.clear()
    // Zero delays keep the splash from holding every test.
    HomeActivity.SPLASH_SCREEN_DURATION = 0
    HomeActivity.DISMISS_SPLASH_DELAY = 0
    return Robolectric.buildActivity(type, intent).setup().also { controller ->
        started += controller
        idleMainUntil { controller.get().visibleTabFragment != null }
    }
}

/** The texts shown in [view]'s tree. */
fun shownTexts(view: View): List<String> = when {
    // A hidden view hides its whole subtree, so nothing below it counts.
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Whether the collection screen on top offers the sort (the category layout's menu). */
fun HomeActivity.collectionOffersSort() = supportFragmentManager.fragments.lastOrNull { it is CollectionFragment && it.isAdded }?.view
    ?.findViewById<Toolbar>(R.id.collection_toolbar)?.menu?.findItem(R.id.action_filter)?.isVisible == true
