package tv.vhx.ui.subscription.stepviews

import android.os.SystemClock
import android.view.View

/** Ignores clicks that come within [onClickThrottle] ms of the last one it passed on. */
abstract class ThrottledStepClickListener(private val onClickThrottle: Long) : View.OnClickListener {
    /**
     * 0 means no click has been passed on yet, so the first click always goes through.
     */
    private var lastClick = 0L

    /**
     * Final so subclasses cannot skip the throttle.
     */
    final override fun onClick(view: View) {
        // elapsedRealtime is not changed by setting the clock, so a clock change cannot block or
        // release clicks.
        val now = SystemClock.elapsedRealtime()
        // Ignored clicks do not move lastClick. With 1000 ms and a click passed at 5000, a click
        // at 5600 is dropped and one at 6000 goes through.
        if (lastClick != 0L && now - lastClick < onClickThrottle) return
        lastClick = now
        onThrottledClick(view)
    }

    protected abstract fun onThrottledClick(view: View)
}

/** The start step's option buttons all report the pressed button. */
open class StartOptionClickListener(onClickThrottle: Long, private val stepView: StartStepView) : ThrottledStepClickListener(onClickThrottle) {
    override fun onThrottledClick(view: View) = stepView.onButtonPressed(view.id)
}

/**
 * These subclasses add nothing; they differ only in type.
 */
class SignUpClickListener(onClickThrottle: Long, stepView: StartStepView) : StartOptionClickListener(onClickThrottle, stepView)
class SignInClickListener(onClickThrottle: Long, stepView: StartStepView) : StartOptionClickListener(onClickThrottle, stepView)
class BrowseClickListener(onClickThrottle: Long, stepView: StartStepView) : StartOptionClickListener(onClickThrottle, stepView)

/** The plans step's buttons report the pressed button, with the plan it carries. */
open class PlanOptionClickListener(onClickThrottle: Long, private val stepView: PlansStepView) : ThrottledStepClickListener(onClickThrottle) {
    override fun onThrottledClick(view: View) = stepView.onButtonPressed(view)
}

class FreeAccountClickListener(onClickThrottle: Long, stepView: PlansStepView) : PlanOptionClickListener(onClickThrottle, stepView)
class MonthlyClickListener(onClickThrottle: Long, stepView: PlansStepView) : PlanOptionClickListener(onClickThrottle, stepView)
class YearlyClickListener(onClickThrottle: Long, stepView: PlansStepView) : PlanOptionClickListener(onClickThrottle, stepView)
class RenewAmazonClickListener(onClickThrottle: Long, stepView: PlansStepView) : PlanOptionClickListener(onClickThrottle, stepView)

/** Restore is offered by both the start and the plans step. */
class RestoreClickListener(onClickThrottle: Long, private val stepView: AbstractStepView) : ThrottledStepClickListener(onClickThrottle) {
    override fun onThrottledClick(view: View) {
        // Any other kind of step view ignores the click.
        when (stepView) {
            is StartStepView -> stepView.onButtonPressed(view.id)
            is PlansStepView -> stepView.onButtonPressed(view)
        }
    }
}
