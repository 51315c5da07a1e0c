/*
 * Shows a TV retry screen. Tapping retry spins the icon and runs retryAction, while the button
 * hides and focus parks on the root view. Background color, alpha, white styling and focus
 * trapping can be set before or after the view exists: each setter stores a value that
 * onViewCreated applies and also updates any live views at once.
 */
package tv.vhx.tv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import tv.vhx.R
import tv.vhx.util.ui.theme.ThemeManager

internal class TvErrorFragment : Fragment(), Animation.AnimationListener {
    companion object {
        fun newInstance(retryAction: () -> Unit = {}): TvErrorFragment {
            val instance = TvErrorFragment()
            instance.retryAction = retryAction

            return instance
        }
    }

    //region Properties
    private var preventFocusEscape = false
    private var useWhiteIconAndText = false

    private var title: TextView? = null
    private var retryIcon: ImageView? = null
    private var retryButton: Button? = null
    private var container: ConstraintLayout? = null

    /**
     * 0xFF is fully opaque; drawable alpha ranges from 0 to 255.
     */
    private var backgroundAlpha = 0xFF
    private var backgroundColor = 0
    //endregion

    var retryAction: () -> Unit = {}

    /**
     * Loaded on the first retry click, once a context exists; the fragment listens to it to toggle
     * the button and focus.
     */
    private val animation: Animation by lazy {
        AnimationUtils.loadAnimation(context, R.anim.rotate_indefinitely).apply {
            setAnimationListener(this@TvErrorFragment)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tv_error, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        retryIcon = view.findViewById(R.id.retryIcon)
        title = view.findViewById(R.id.title)
        retryButton = view.findViewById(R.id.retryButton)
        container = view.findViewById(R.id.container)

        // The animation's start and end callbacks hide and restore the button.
        retryButton?.setOnClickListener {
            retryIcon?.startAnimation(animation)
            retryAction()
        }

        val buttonColor = ContextCompat.getColor(view.context, R.color.ias_button_color)
        retryButton?.setTextColor(ThemeManager.getTextColor(buttonColor))

        // backgroundColor is a color value; zero (none set) falls back to the theme background.
        if (backgroundColor != 0) {
            view.setBackgroundColor(backgroundColor)
        } else {
            view.setBackgroundColor(ThemeManager.getAttributeColor(view.context, R.attr.appBackground))
        }
        // Set after the color so the stored alpha lands on the background drawable that the color
        // call left.
        view.background.alpha = backgroundAlpha

        if (preventFocusEscape) { preventFocusEscape() }

        if (useWhiteIconAndText) {
            retryIcon?.setImageResource(R.drawable.icon_retry_white)
            title?.setTextColor(ContextCompat.getColor(title!!.context, R.color.white))
        }

        // Retry gets initial focus so D-pad input lands on it.
        retryButton?.requestFocus()
    }

    //region Animation Listener
    override fun onAnimationRepeat(animation: Animation?) {}

    override fun onAnimationStart(animation: Animation?) {
        view?.apply {
            // The root takes focus because the button is about to become invisible, and an
            // invisible view cannot hold focus.
            isFocusable = true
            requestFocus()
        }
        retryButton?.visibility = View.INVISIBLE
    }

    override fun onAnimationEnd(animation: Animation?) {
        retryButton?.visibility = View.VISIBLE
        // The root gives up focusability and focus returns to the now-visible button.
        view?.isFocusable = false
        retryButton?.requestFocus()
    }
    //endregion

    private fun preventFocusEscapeFromView(view: View) {
        // Each direction points to the view's own id, so D-pad and forward navigation stay on it.
        view.apply {
            nextFocusRightId = id
            nextFocusLeftId = id
            nextFocusDownId = id
            nextFocusUpId = id
            nextFocusForwardId = id
        }
    }

    /**
     * Caps the repeat count of the icon's current animation at 1 so it stops looping; its end then
     * triggers onAnimationEnd to restore the button.
     */
    fun stopLoading() { retryIcon?.animation?.repeatCount = 1 }

    fun setBackgroundAlpha(alpha: Int) {
        backgroundAlpha = alpha

        container?.background?.alpha = alpha
    }

    fun setBackgroundColor(color: Int) {
        backgroundColor = color

        container?.setBackgroundColor(color)
    }

    fun useWhiteIconAndText() {
        useWhiteIconAndText = true

        retryIcon?.setImageResource(R.drawable.icon_retry_white)
        title?.setTextColor(ContextCompat.getColor(title!!.context, R.color.white))
    }

    fun preventFocusEscape() {
        preventFocusEscape = true

        // Applied now only to views that exist; otherwise onViewCreated calls this again from the
        // stored flag.
        view?.also { preventFocusEscapeFromView(it) }
        retryButton?.also { preventFocusEscapeFromView(it) }
    }
}
