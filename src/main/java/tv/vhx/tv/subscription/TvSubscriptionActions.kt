package tv.vhx.tv.subscription

import android.view.View
import tv.vhx.ui.subscription.stepviews.AbstractStepView

/** A step shown without animation brings its action buttons in once it is laid out. */
internal class SetStepRunnable(private val stepView: AbstractStepView) : Runnable {
    /**
     * Posted to run once the step view is laid out.
     */
    override fun run() {
        stepView.showActionButtons()
    }
}

/** The actions panel is hidden once it slid out. */
internal class HideActionsEndAction(private val actionsContainer: View) : Runnable {
    override fun run() {
        // INVISIBLE keeps the panel's space, so it can slide back in without a relayout.
        actionsContainer.visibility = View.INVISIBLE
    }
}

/** The actions panel shows as it starts sliding in. */
internal class ShowActionsStartAction(private val actionsContainer: View) : Runnable {
    override fun run() {
        // Visible before the slide starts, so the whole slide is seen.
        actionsContainer.visibility = View.VISIBLE
    }
}
