/*
 * Shows a full-screen dialog fragment that is set up by chained setters before it is shown. The
 * setters only store text, string resource ids and lambdas in fields. onCreate applies the style
 * and sends the analytics screen event. onStart stretches the window to fill the screen, and
 * onViewCreated binds the header, the title and up to two buttons from those fields. A button
 * click runs its stored action and then dismisses the dialog, and onDismiss passes the dialog to
 * the optional listener.
 */
package tv.vhx.tv.home

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.util.ui.theme.ThemeManager

/**
 * A Dialog fragment that occupies the full screen.
 */
class TvFullScreenDialog : DialogFragment() {

    /**
     * This is set only through setScreen, and onCreate reads it, so it must be set before the
     * dialog is shown.
     */
    private var screen: Screen? = null

    /**
     * header text
     */
    private var headerString: String? = null

    /**
     * dialog title text
     */
    private var titleString: String? = null

    /**
     * the dialog cancel button text string resource
     */
    private var cancelButtonTextRes = 0

    /**
     * optional action to be performed. could be null
     */
    private var cancelButtonAction: (() -> Unit)? = null

    /**
     * the dialog action button text string resource
     */
    private var confirmButtonTextRes = 0

    /**
     * optional action to be performed. could be null
     */
    private var confirmButtonAction: (() -> Unit)? = null

    /**
     * optional on dismiss listener.
     */
    private var onDismissListener: ((DialogInterface) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run before the dialog itself is created, which is why it is called in
        // onCreate.
        setStyle(STYLE_NORMAL, R.style.TvFullScreenDialog)

        // The event is sent only when setScreen or newInstance supplied a screen.
        screen?.let {
            AnalyticsClient.sendScreenEvent(it)
        }
    }

    override fun onStart() {
        super.onStart()
        // The layout is set in onStart because the dialog's window exists by then. Setting it here
        // overrides the default size the style gives.
        dialog?.let { dialog ->
            dialog.window?.let { window ->
                // display in full screen
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                window.setWindowAnimations(R.style.TvDialogFadeAnimation)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_tv_fullscreen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // set header
        if (headerString != null) {
            // The header is shown only when one was set; otherwise it is GONE, so it takes no
            // space in the layout.
            requireView().findViewById<TextView>(R.id.header).setText(headerString)
            requireView().findViewById<TextView>(R.id.header).setVisibility(View.VISIBLE)
        } else {
            requireView().findViewById<TextView>(R.id.header).setVisibility(View.GONE)
        }

        // set title
        requireView().findViewById<TextView>(R.id.title).setText(titleString)
        // This is the base color passed to ThemeManager.getTextColor to pick the text color of a
        // focused button; unfocused buttons use white.
        val selectedBtnColor = ContextCompat.getColor(view.context, R.color.ias_button_color)

        // set Cancel Button if available
        if (cancelButtonTextRes != 0) {
            // Reached only when setupCancelButton stored a nonzero resource id, since 0 is the
            // default that means no button.
            requireView().findViewById<Button>(R.id.cancelButton).setText(cancelButtonTextRes)
            requireView().findViewById<Button>(R.id.cancelButton).visibility = View.VISIBLE
            // The action runs before dismiss, so the sign-out target fragment receives its result
            // before onDismiss fires.
            requireView().findViewById<Button>(R.id.cancelButton).setOnClickListener {
                cancelButtonAction?.invoke()
                dismiss()
            }
            // Focus changes swap the text color: focused text takes the themed contrast color, and
            // unfocused text goes back to white.
            requireView().findViewById<Button>(R.id.cancelButton).setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    requireView().findViewById<Button>(R.id.cancelButton).setTextColor(ThemeManager.getTextColor(selectedBtnColor))
                } else {
                    requireView().findViewById<Button>(R.id.cancelButton).setTextColor(ContextCompat.getColor(view.context, R.color.white))
                }
            }
        } else {
            requireView().findViewById<Button>(R.id.cancelButton).visibility = View.GONE
        }

        // set Confirm Button if available
        if (confirmButtonTextRes != 0) {
            // This mirrors the cancel button: it is shown only for a nonzero resource id, and its
            // action runs before dismiss.
            requireView().findViewById<Button>(R.id.confirmButton).setText(confirmButtonTextRes)
            requireView().findViewById<Button>(R.id.confirmButton).visibility = View.VISIBLE
            requireView().findViewById<Button>(R.id.confirmButton).setOnClickListener {
                confirmButtonAction?.invoke()
                dismiss()
            }
            requireView().findViewById<Button>(R.id.confirmButton).setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    requireView().findViewById<Button>(R.id.confirmButton).setTextColor(ThemeManager.getTextColor(selectedBtnColor))
                } else {
                    requireView().findViewById<Button>(R.id.confirmButton).setTextColor(ContextCompat.getColor(view.context, R.color.white))
                }
            }
        } else {
            requireView().findViewById<Button>(R.id.confirmButton).visibility = View.GONE
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // This runs after the base class handles the dismissal, for every way of dismissing,
        // including both button clicks.
        onDismissListener?.invoke(dialog)
    }

    fun setHeader(header: String): TvFullScreenDialog {
        headerString = header
        return this
    }

    fun setHeader(stringRes: Int): TvFullScreenDialog {
        // The resource is resolved at once through VHXApplication, so the text is fixed when the
        // setter is called, not when the view binds.
        headerString = VHXApplication.getString(stringRes)
        return this
    }

    fun setTitle(title: String): TvFullScreenDialog {
        titleString = title
        return this
    }

    fun setTitle(stringRes: Int): TvFullScreenDialog {
        // Same as setHeader: the string is resolved immediately, not when the view is created.
        titleString = VHXApplication.getString(stringRes)
        return this
    }

    fun setScreen(screen: Screen): TvFullScreenDialog {
        this.screen = screen
        return this
    }

    /**
     * A null action means a click only dismisses the dialog.
     */
    fun setupCancelButton(stringRes: Int, action: (() -> Unit)? = null): TvFullScreenDialog {
        cancelButtonTextRes = stringRes
        cancelButtonAction = action
        return this
    }

    fun setupConfirmButton(stringRes: Int, action: (() -> Unit)? = null): TvFullScreenDialog {
        confirmButtonTextRes = stringRes
        confirmButtonAction = action
        return this
    }

    fun setOnDismissListener(onDismissListener: ((DialogInterface) -> Unit)? = null): TvFullScreenDialog {
        this.onDismissListener = onDismissListener
        return this
    }

    fun show(fragmentManager: FragmentManager) {
        // The class name serves as the fragment tag, so every instance shown this way uses the
        // same tag.
        show(fragmentManager, this@TvFullScreenDialog::class.java.name)
    }

    companion object {
        /**
         * CODE_CANCEL and CODE_CONFIRM are the result codes the sign-out dialog hands to the
         * target fragment's onActivityResult. SIGN_OUT_CODE is the request code.
         */
        const val CODE_CANCEL = 0
        const val CODE_CONFIRM = 1
        const val SIGN_OUT_CODE = 100

        /**
         * Only the header, title and optional screen are set here. Buttons still need
         * setupCancelButton or setupConfirmButton, or both stay hidden.
         */
        fun newInstance(header: String, title: String, screen: Screen? = null): TvFullScreenDialog {
            val fragment = TvFullScreenDialog()
            fragment.setHeader(header)
            fragment.setTitle(title)
            screen?.let {fragment.setScreen(it)}
            return fragment
        }

        /**
         * No header is set, so it stays hidden. setTargetFragment records SIGN_OUT_CODE, so
         * targetRequestCode in the lambdas below equals SIGN_OUT_CODE when they run.
         */
        fun newInstanceForSignOut(targetFragment: Fragment) = TvFullScreenDialog().apply {
            setTitle(R.string.settings_dialog_sign_out_confirmation_title_text)
            setTargetFragment(targetFragment, SIGN_OUT_CODE)
            setupCancelButton(R.string.general_cancel_button) {
                targetFragment.onActivityResult(targetRequestCode, CODE_CANCEL, null)
            }
            setupConfirmButton(R.string.settings_option_sign_out_text) {
                targetFragment.onActivityResult(targetRequestCode, CODE_CONFIRM, null)
            }
        }
    }
}
