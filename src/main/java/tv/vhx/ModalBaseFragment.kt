package tv.vhx

import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import java.util.concurrent.TimeUnit
import tv.vhx.util.AuthenticationObserver
import tv.vhx.util.connectivity.NoNetworkOverlayBaseFragment

/**
 * A screen pushed over the tabs. With [useModalLayout] (tablets) its content sits in a card over
 * a dimmed background; a tap on the background closes it.
 */
abstract class ModalBaseFragment : NoNetworkOverlayBaseFragment(), AuthenticationObserver {

    var useModalLayout = false

    /** False from postponeEnterTransition until the postponed transition starts. */
    var hasStartedPostponedTransition = true

    override fun onInflate(inflater: LayoutInflater, content: View, container: ViewGroup?): View? {
        if (!useModalLayout) return content
        val modal = inflater.inflate(R.layout.fragment_modal, container, false)
        modal.findViewById<ViewGroup>(R.id.modal_content).addView(content)
        val background = modal.findViewById<View>(R.id.modal_dim_background)
        background.setOnClickListener(DelayedClickListener(background, TimeUnit.SECONDS.toMillis(1), this))
        return modal
    }

    fun onDimBackgroundPressed() {
        activity?.onBackPressed()
    }

    open fun onToolbarOptionsItemSelected(item: MenuItem): Boolean = false

    override fun postponeEnterTransition() {
        hasStartedPostponedTransition = false
        super.postponeEnterTransition()
    }

    override fun startPostponedEnterTransition() {
        hasStartedPostponedTransition = true
        super.startPostponedEnterTransition()
    }
}
