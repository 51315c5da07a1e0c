package tv.vhx.ui.subscription

import tv.vhx.R

/**
 * How the subscription gate is opened: whether its start step is skipped and which animation
 * brings it in.
 */
data class LaunchOptions(
    val skipStart: Boolean = false,
    val launchAnimation: LaunchAnimation = LaunchAnimation.FADE
)

/**
 * The gate's fragment transition, as the enter, exit, pop-enter and pop-exit animations.
 */
enum class LaunchAnimation(val animationArray: IntArray) {
    /**
     * 0 means no animation, so exit and pop-enter are not animated: only the gate moves in and
     * out.
     */
    FADE(intArrayOf(R.anim.fade_in, 0, 0, R.anim.fade_out)),
    SLIDE(intArrayOf(R.anim.push_up_in, 0, 0, R.anim.push_down_out))
}
