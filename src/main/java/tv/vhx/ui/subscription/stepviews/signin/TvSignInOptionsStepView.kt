/*
 * Shows a TV sign-in step where the user chooses between activation-code and password sign-in, and
 * builds a styled multi-line description for the activation-code mode. Focus on either button sets
 * selectedMode, swaps the description and changes the title height. Clicks report the chosen mode
 * through onSelectedMode. After the description view's first layout, the URL text size is fitted
 * to its width and the activation description is built. updateActivationCode rebuilds that
 * description and shows it only while activation mode is selected, and the content panel slides
 * sideways to show or hide the buttons.
 */
package tv.vhx.ui.subscription.stepviews.signin

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView

import androidx.core.content.ContextCompat

import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.extension.removeHttp
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.util.Branded

class TvSignInOptionsStepView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0):
    AbstractStepView(context, attrs, defStyleAttr) {

    private val tvDescriptionTextView: TextView by lazy { findViewById<TextView>(R.id.subscription_step_description) }

    // region Constants Properties
    companion object {
        /**
         * Scales the description's text size for the blank lines between sections, e.g. a 20px
         * text size gives 14px blank lines.
         */
        private const val EMPTY_LINE_SIZE_FACTOR = 0.7
    }

    // endregion

    // region Private Properties
    private val activationModeTitleText: String by lazy {
        context.getString(R.string.subscription_sign_in_activation_title_text, Branded.name)
    }

    private val activationUrl: String = Branded.activateUrl.removePrefix("http://").removePrefix("https://")

    /**
     * Starts as ActivationCode so the description built after the first layout is shown before any
     * button gains focus.
     */
    private var selectedMode: SignInMode = SignInMode.ActivationCode
    private var activationModeDescriptionText: SpannableString? = null
    private var activationLinkButton: View? = null
    private var passwordButton: View? = null
    /**
     * Stays 0 until measureUrlTextSize runs, and is used as the URL span size in
     * updateActivationCodeDescription.
     */
    private var urlTextSize = 0f

    // endregion

    // region Variables
    var onSelectedMode: ((SignInMode) -> Unit)? = null

    /**
     * Reading checks visibility only; writing runs the slide animations rather than just toggling
     * visibility.
     */
    var sideMenuVisible: Boolean
        get() = contentView.visibility == VISIBLE
        set(visible) {
            if (visible) { showActionButtons() } else { hideActionButtons() }
        }

    override val screen: Screen
        get() = Screen.ACTIVATION

    // endregion

    // region Initialization
    init {
        setTitle(R.string.subscription_sign_in_title_text)

        val titleTextView = findViewById<TextView>(R.id.subscription_step_title)

        findViewById<View>(R.id.activation_code_button)?.apply {
            setOnClickListener(::onButtonPressed)

            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    selectedMode = SignInMode.ActivationCode
                    // The title height collapses to 0 because the activation description carries
                    // its own title line; password focus restores WRAP_CONTENT.
                    titleTextView?.let {
                        it.layoutParams = it.layoutParams?.apply {
                            height = 0
                        }
                    }

                    // Null until the description has been built once after layout, so early focus
                    // leaves the description unchanged.
                    activationModeDescriptionText?.let {
                        setDescription(it)
                    }
                }
            }
        }.also { activationLinkButton = it }

        findViewById<View>(R.id.password_button)?.apply {
            // INVISIBLE rather than GONE keeps the button's space in the layout when passwords are
            // not offered.
            visibility = if (Branded.hasPassword) View.VISIBLE else View.INVISIBLE
            setOnClickListener(::onButtonPressed)

            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    selectedMode = SignInMode.Password

                    titleTextView.layoutParams = titleTextView.layoutParams.apply {
                        height = ViewGroup.LayoutParams.WRAP_CONTENT
                    }
                    setDescription(R.string.subscription_sign_in_activation_password_description_text)
                }
            }
        }.also { passwordButton = it }

        // The description view's width is 0 before layout, so measuring waits for the first global
        // layout. The listener removes itself so the fitting and first build run once.
        tvDescriptionTextView.viewTreeObserver
            .addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
                override
                fun onGlobalLayout() {
                    measureUrlTextSize()
                    updateActivationCode()

                    tvDescriptionTextView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
    }

    // endregion

    // region Inherited Methods
    override
    fun createContentView(container: ViewGroup) {
        inflate(context, R.layout.tv_subscription_sign_in_mode, container)
    }

    override
    fun showActionButtons() {
        contentView.apply {
            animate()
                .setInterpolator(AccelerateDecelerateInterpolator())
                .translationX(0f)
                .withStartAction { visibility = VISIBLE }
                .start()
        }
    }

    override
    fun hideActionButtons(animate: Boolean, onEndAction: () -> Unit) {
        // Hides only when the panel is fully shown; otherwise nothing happens and onEndAction is
        // not called.
        if (contentView.translationX == 0f) {
            if (animate) {
                contentView.apply {
                    animate()
                        .setInterpolator(AccelerateDecelerateInterpolator())
                        .translationX(width.toFloat())
                        .withEndAction {
                            visibility = INVISIBLE
                            onEndAction()
                        }
                        .start()
                }
            } else {
                // The non-animated path is left to the superclass.
                super.hideActionButtons(animate, onEndAction)
            }
        }
    }

    // endregion

    // region Private Methods
    private fun measureUrlTextSize() {
        // Starts from the activation-code dimension in pixels; if the URL already fits, that size
        // is kept.
        val linkSizePx = resources.getDimensionPixelSize(R.dimen.tv_ias_step_view_activation_code_size).toFloat()
        val paint = Paint()
        paint.typeface = tvDescriptionTextView.typeface
        paint.textSize = linkSizePx

        var textSize = resources.getDimension(R.dimen.tv_ias_step_view_activation_code_size)
        // Each pass lowers the size by one unit, converted as sp, until the measured URL is no
        // wider than the description view.
        while (paint.measureText(activationUrl) > tvDescriptionTextView.width) {
            textSize += -1f
            paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, resources.displayMetrics)
        }

        urlTextSize = paint.textSize
    }

    private
    fun onButtonPressed(view: View) {
        // Any id other than the activation button falls back to Password.
        val mode = when (view.id) {
            R.id.activation_code_button -> SignInMode.ActivationCode
            R.id.password_button -> SignInMode.Password
            else -> SignInMode.Password
        }

        onSelectedMode?.invoke(mode)
    }

    private fun updateActivationCodeDescription(activationCode: String, resizeCodeText: Boolean = true) {
        val step1DescText = context.getString(R.string.subscription_sign_in_activation_step_1_description_text)
        val step2DescText = context.getString(R.string.subscription_sign_in_activation_step_2_description_text)
        val help = context.getString(R.string.subscription_sign_in_activation_help_description_text, Branded.helpUrl.removeHttp())

        // Adds a space after every character except the last, so "AB12" becomes "A B 1 2".
        val activationCodeText: String = if (resizeCodeText) activationCode.replace(".(?!$)".toRegex(), "$0 ") else activationCode

        // Order is title, blank line, step 1, URL, blank line, step 2, code, blank line, help. The
        // span offsets below depend on this layout.
        val fullText = "$activationModeTitleText\n\n$step1DescText\n$activationUrl\n\n$step2DescText\n$activationCodeText\n\n$help"

        val descriptionText: SpannableString = SpannableString(fullText)
        val textColor: Int = if (Branded.tvIasGateTextColor != Color.BLACK) ContextCompat.getColor(context, R.color.white_60) else ContextCompat.getColor(context, R.color.black_60)
        val emptyLineSize = (tvDescriptionTextView.textSize * EMPTY_LINE_SIZE_FACTOR).toInt()

        // The search starts after the title so a match inside the title is skipped; each later
        // indexOf starts past the previous piece to find the parts in order.
        var step1DescStart = fullText.indexOf(step1DescText, activationModeTitleText.length)
        var step1DescEnd = step1DescStart + step1DescText.length

        // Spans the newline just before step 1, which shrinks the blank line above it to
        // emptyLineSize.
        descriptionText.setSpan(AbsoluteSizeSpan(emptyLineSize), step1DescStart - 1, step1DescStart, 0)
        // The end is one past the text so the span also covers the newline that follows.
        descriptionText.setSpan(ForegroundColorSpan(textColor), step1DescStart, step1DescEnd + 1, 0)

        val urlStart = fullText.indexOf(activationUrl, step1DescEnd + 1)
        val urlEnd = urlStart + activationUrl.length

        descriptionText.setSpan(AbsoluteSizeSpan(urlTextSize.toInt()), urlStart, urlEnd + 1, 0)

        val step2DescStart = fullText.indexOf(step2DescText, urlEnd + 1)
        val step2DescEnd = step2DescStart + step2DescText.length
        descriptionText.setSpan(AbsoluteSizeSpan(emptyLineSize), step2DescStart - 1, step2DescStart, 0)
        descriptionText.setSpan(ForegroundColorSpan(textColor), step2DescStart, step2DescEnd + 1, 0)

        // With an empty code, indexOf of "" returns its start index, so codeStart and codeEnd both
        // equal step2DescEnd + 1.
        val codeStart = fullText.indexOf(activationCodeText, step2DescEnd + 1)
        val codeEnd = codeStart + activationCodeText.length

        // Without resizing, the code keeps the description's normal size and no colour span.
        if (resizeCodeText) {
            val codeSize = context.resources.getDimensionPixelSize(R.dimen.tv_ias_step_view_activation_code_size)
            descriptionText.setSpan(AbsoluteSizeSpan(codeSize), codeStart, codeEnd + 1, 0)
        }

        val helpStart = fullText.indexOf(help, codeEnd + 1)

        descriptionText.setSpan(AbsoluteSizeSpan(emptyLineSize), helpStart - 1, helpStart, 0)
        // Help text is coloured through the end of the string.
        descriptionText.setSpan(ForegroundColorSpan(textColor), helpStart, fullText.length, 0)

        // Stored only; it is displayed by updateActivationCode or when the activation button gains
        // focus.
        activationModeDescriptionText = descriptionText
    }
    // endregion

    // region Public Methods
    // Updates the description in "activation code" mode. If "activationCode" is set, it sets the code in the description.
    // "resizeCodeText" will resize the activation code text to a larger number and also separate each activation
    // code letter.
    fun updateActivationCode(activationCode: String = "", resizeCodeText: Boolean = true) {
        updateActivationCodeDescription(activationCode, resizeCodeText)

        // Skips display while password mode is selected, so the password description is not
        // overwritten.
        if (selectedMode == SignInMode.ActivationCode) {
            setDescription(activationModeDescriptionText)
        }
    }
    // endregion

    sealed
    /**
     * Sealed with two object cases, so when expressions over a mode can cover every case without
     * an else branch.
     */
    class SignInMode {
        object ActivationCode: SignInMode()
        object Password: SignInMode()
    }
}
