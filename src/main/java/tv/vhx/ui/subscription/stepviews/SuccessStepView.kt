/*
 * Shows the final step of the subscription flow, which differs by device type. On TV it inflates a
 * dedicated layout, sets a TV-specific title, clears the description and forwards taps on the
 * start-watching button to onStartWatchingButtonPressed. When attached to a window, unless
 * handleOwnAnimations() returns false, it fades out the progress bar, description and title over
 * 300 ms. It then swaps in the success texts and resets their margins. Non-TV devices inflate
 * nothing here and always run that fade-and-swap.
 */
package tv.vhx.ui.subscription.stepviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isGone
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.util.Device

/**
 * Handles the "success" step.
 */
class SuccessStepView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    AbstractStepView(context, attrs, defStyleAttr) {

    /**
     * Invoked only from the TV start-watching button; while null, taps on it do nothing.
     */
    var onStartWatchingButtonPressed: (() -> Unit)? = null
    private var startWatchingButton: TvIasActionView? = null

    override val screen: Screen get() = Screen.LOGIN_SUCCESSFUL

    override fun createContentView(container: ViewGroup) {
        // Only TV adds content; other device types leave the container empty and rely on the title
        // and description swap in onAttachedToWindow.
        when (Device.type) {
            Device.Type.TV -> {
                View.inflate(context, R.layout.tv_subscription_success, container)
                setTitle(R.string.subscription_success_title_tv_text)
                setDescription(null)
                startWatchingButton = findViewById<TvIasActionView>(R.id.start_watching)?.apply {
                    setOnClickListener {
                        onStartWatchingButtonPressed?.invoke()
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Returning true for every non-TV type guarantees the fade-and-swap in onAttachedToWindow; on
     * TV the base class decides.
     */
    override fun handleOwnAnimations() = when (Device.type) {
        Device.Type.TV -> super.handleOwnAnimations()
        else -> true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (handleOwnAnimations() == false) {
            return
        }

        // Perform a fade out on all elements.
        progressBar?.apply {
            animate()
                    .alpha(0f)
                    .setDuration(300)
                    .withEndAction {
                        // Gone rather than transparent so the bar stops taking layout space;
                        // nothing fades it back in.
                        isGone = true
                    }
                    .start()
        }
        descriptionTextView.run {
            animate()
                    .alpha(0f)
                    .setDuration(300)
                    .withEndAction {
                        // The new text is set only after the fade finishes, and alpha jumps
                        // straight back to 1, so the success description appears without a
                        // fade-in.
                        setText(R.string.subscription_success_description)
                        alpha = 1f
                        (layoutParams as LayoutParams).run {
                            topMargin = 0
                            bottomMargin = 0
                        }
                    }
                    .start()
        }
        titleTextView.run {
            animate()
                    .alpha(0f)
                    .setDuration(300)
                    .withEndAction {
                        (layoutParams as LayoutParams).run {
                            topMargin = 0
                            bottomMargin = 0
                        }
                        setText(R.string.subscription_success_title)
                        alpha = 1f
                    }
                    .start()
        }
    }
}
