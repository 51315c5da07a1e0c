package tv.vhx

import android.app.Activity
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric

/** A started activity with the app's theme, to host screens' lists and views in tests. */
fun themedActivity(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get().apply { setTheme(R.style.AppTheme) }

/** Shows [adapter] in a list of the given height as the activity's whole content. */
fun Activity.showList(adapter: RecyclerView.Adapter<*>, height: Int = 2000): RecyclerView {
    val list = RecyclerView(this).apply { layoutManager = LinearLayoutManager(this@showList) }
    // A fixed 1000-by-height frame lets the RecyclerView lay out and bind under Robolectric. Only
    // rows that fit within the height get bound.
    setContentView(FrameLayout(this).apply { addView(list, FrameLayout.LayoutParams(1000, height)) })
    list.adapter = adapter
    return list
}
