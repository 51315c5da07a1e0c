/*
 * Base view for one subscription step. It inflates a TV or mobile layout and exposes the title,
 * description, logo, progress bar and a content area that subclasses fill in createContentView
 * while the view is being built. showLoading fades the content out and fades the progress bar in
 * only after a delay, and hideLoading reverses both. On TV, action buttons in the content area
 * fade in and out; on mobile only the callbacks run. Messages appear in a full-screen TV dialog or
 * in an ordinary dialog.
 */
package tv.vhx.ui.subscription.stepviews

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.FragmentManager

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.extension.fadeIn
import tv.vhx.extension.fadeOut
import tv.vhx.extension.showDialogIfNotFinishing
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ToastHelper
import tv.vhx.util.connectivity.NetworkHelper

abstract class AbstractStepView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    /**
     * showLoading sets this and hideLoading clears it. The delayed progress-bar task checks it, so
     * a load that ends before the delay never shows the bar.
     */
    var isLoading: Boolean = false
    /**
     * Delay in milliseconds before the progress bar appears; subclasses can change it.
     */
    protected var loadingDelay: Long = 2000

    // The layout has to be inflated before the views below are looked up
    init {
        View.inflate(context, getLayoutResourceId(), this)
    }

    /**
     * The logo and progress bar are nullable and only used through safe calls. Title, description
     * and content are non-null, so both layouts must contain them or construction throws.
     */
    private val logoImageView: ImageView? = findViewById(R.id.subscription_step_logo)
    val titleTextView: TextView = findViewById(R.id.subscription_step_title)
    val descriptionTextView: TextView = findViewById(R.id.subscription_step_description)
    val progressBar: ProgressBar? = findViewById(R.id.subscription_progress_bar)
    protected val contentView: ViewGroup = findViewById(R.id.subscription_step_content)

    /**
     * Null unless a subclass overrides it.
     */
    open val screen: Screen?
        get() = null

    init {
        // Starts transparent and gone, so that showLoading can fade it in later.
        progressBar?.alpha = 0f
        progressBar?.visibility = View.GONE

        if (Device.type == Device.Type.TV) {
            // Any TV gate text color other than black gives white text; black gives the
            // light-theme primary text color.
            val textColor = if (Branded.tvIasGateTextColor != Color.BLACK) {
                VHXApplication.getColor(R.color.white)
            } else {
                VHXApplication.getColor(R.color.light_theme_primary_text_color)
            }

            titleTextView.setTextColor(textColor)
            descriptionTextView.setTextColor(textColor)
        }

        // This is called from the base init, so a subclass's own property initializers have not
        // run yet when it builds its content.
        createContentView(contentView)
    }

    /**
     * Besides picking the layout to inflate, this decides whether button hiding and showing apply
     * the TV fades.
     */
    private fun getLayoutResourceId(): Int {
        return when (Device.type) {
            Device.Type.TV -> TV_LAYOUT
            else -> MOBILE_LAYOUT
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (Device.type == Device.Type.TV) {
            requestFocus()
        }
    }

    open fun showActionButtons() {
        if (getLayoutResourceId() == TV_LAYOUT) {
            contentView.fadeIn()
            // The focus request is posted, so it runs on a later pass of the main thread.
            if (!contentView.isFocused) {
                contentView.post { contentView.requestFocus() }
            }
        }
    }

    /**
     * On mobile nothing is hidden and onEndAction runs at once, so updateActionButtons still runs
     * its update block there.
     */
    open fun hideActionButtons(animate: Boolean = true, onEndAction: () -> Unit = {}) {
        if (getLayoutResourceId() == TV_LAYOUT) {
            // With animation, onEndAction waits for the fade to finish. Without it, the content is
            // hidden at once and the action runs synchronously.
            if (animate) {
                contentView.fadeOut {
                    onEndAction()
                }
            } else {
                contentView.alpha = 0f
                contentView.visibility = View.INVISIBLE
                onEndAction()
            }
        } else {
            onEndAction()
        }
    }

    /**
     * The buttons are hidden first, then updateBlock runs, then they are shown again. On TV the
     * update therefore happens while the content is invisible.
     */
    fun updateActionButtons(updateBlock: () -> Unit) {
        hideActionButtons {
            updateBlock()

            showActionButtons()
        }
    }

    open fun showNetworkError() {
        // With a network available the message is a connection issue; with none it is no
        // connection.
        val messageResource = if (NetworkHelper.isNetworkAvailable(context)) R.string.general_errors_connection_issue_message_error else R.string.general_no_connection_error
        ToastHelper.showToast(context, messageResource)
    }

    open fun showLoading() {
        isLoading = true

        contentView.fadeOut()

        // The progress bar only appears if loading lasts longer than loadingDelay
        postDelayed({
            if (isLoading) {
                progressBar?.fadeIn()
            }
        }, loadingDelay)
    }

    /**
     * The delayed task from showLoading is not cancelled, but clearing isLoading stops it from
     * showing the bar.
     */
    open fun hideLoading() {
        contentView.fadeIn()

        progressBar?.fadeOut()

        isLoading = false
    }

    fun showMessage(messageResourceId: Int, fragmentManager: FragmentManager? = null, onDismissListener: ((DialogInterface) -> Unit)? = null) {
        // The TV dialog is used only when a fragment manager is passed. Without one, TV falls back
        // to the ordinary dialog too.
        if (Device.type == Device.Type.TV && fragmentManager != null) {
            val dialog = TvFullScreenDialog()
            dialog.setTitle(messageResourceId)
            dialog.setupCancelButton(R.string.general_ok_button)
            dialog.setOnDismissListener(onDismissListener)
            dialog.show(fragmentManager)
        } else {
            context?.showDialogIfNotFinishing {
                it.setMessage(messageResourceId)
                it.setPositiveButton(android.R.string.ok) { dialog, _ ->
                    dialog.dismiss()
                    // The listener runs after OK dismisses the dialog.
                    onDismissListener?.invoke(dialog)
                }
            }
        }
    }

    fun setTitle(titleRes: Int) {
        setTitle(context.getString(titleRes))
    }

    fun setDescription(descriptionRes: Int) {
        setDescription(context.getString(descriptionRes))
    }

    fun setLogoDrawable(drawable: Drawable?) {
        if (drawable != null) {
            logoImageView?.setImageDrawable(drawable)
            logoImageView?.visibility = View.VISIBLE
        } else {
            logoImageView?.visibility = View.GONE
        }
    }

    fun getLogoDrawable(): Drawable? {
        return logoImageView?.drawable
    }

    fun setTitle(title: CharSequence?) {
        titleTextView.text = title
        // A null or blank title hides the view only on TV; on mobile the view stays visible even
        // when empty. setDescription follows the same rule.
        titleTextView.visibility = if (Device.type == Device.Type.TV && title.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    fun getTitle(): CharSequence? {
        return titleTextView.text
    }

    fun setDescription(description: CharSequence?) {
        descriptionTextView.text = description
        descriptionTextView.visibility = if (Device.type == Device.Type.TV && description.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    fun getDescription(): CharSequence? {
        return descriptionTextView.text
    }

    /**
     * This is looked up on every access rather than cached, and it is null when the layout lacks
     * the view.
     */
    val stepRootView: LinearLayout?
        get() = findViewById(R.id.subscription_step_root)

    val contentContainerView: RelativeLayout?
        get() = findViewById(R.id.subscription_step_container_content)

    abstract fun createContentView(container: ViewGroup)

    open fun handleOwnAnimations(): Boolean {
        // Returns false unless a subclass overrides it.
        return false
    }

    companion object {
        const val MOBILE_LAYOUT = R.layout.subscription_step_view_layout
        const val TV_LAYOUT = R.layout.tv_subscription_step_view
    }
}
