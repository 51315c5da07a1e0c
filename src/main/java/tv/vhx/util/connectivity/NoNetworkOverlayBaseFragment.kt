/*
 * Covers the fragment's root view with a full-size "no network" overlay and removes it again. One
 * field holds the overlay, so at most one shows at a time. Its retry button removes the overlay
 * before it calls onNetworkRetry.
 */
package tv.vhx.util.connectivity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import tv.vhx.BaseFragment
import tv.vhx.R

/** A screen that can cover itself with a "no network" message whose retry button calls [onNetworkRetry]. */
abstract class NoNetworkOverlayBaseFragment : BaseFragment() {

    private var noNetworkOverlay: View? = null

    fun showNoNetworkOverlay() {
        // This needs a created view whose root is a ViewGroup; otherwise nothing is shown.
        val root = view as? ViewGroup ?: return
        if (noNetworkOverlay != null) return
        val overlay = LayoutInflater.from(root.context).inflate(R.layout.view_no_network_overlay, root, false)
        overlay.findViewById<View>(R.id.no_network_retry_button).setOnClickListener {
            hideNoNetworkOverlay()
            onNetworkRetry()
        }
        root.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        noNetworkOverlay = overlay
    }

    fun hideNoNetworkOverlay() {
        noNetworkOverlay?.let { (it.parent as? ViewGroup)?.removeView(it) }
        noNetworkOverlay = null
    }

    open fun onNetworkRetry() {}

    override fun onDestroyView() {
        // The overlay went away with the destroyed view, so it is forgotten and the next view can
        // show its own.
        noNetworkOverlay = null
        super.onDestroyView()
    }
}
