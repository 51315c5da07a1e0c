package tv.vhx.util

import android.content.Context
import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * A vertical LinearLayoutManager that survives RecyclerView's "Inconsistency detected" crash, which
 * comes when the adapter's data changes between a notify and the next layout.
 */
class SafeLinearLayoutManager(context: Context?) : LinearLayoutManager(context) {

    /**
     * Only IndexOutOfBoundsException is caught, so the layout pass is dropped and logged instead
     * of crashing the app.
     */
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            Log.w("SafeLinearLayoutManager", "Layout skipped after an adapter inconsistency", e)
        }
    }

    /**
     * Predictive animations are turned off, so no pre-layout pass runs against old positions.
     */
    override fun supportsPredictiveItemAnimations(): Boolean = false
}
