package tv.vhx.ui.subscription.stepviews.signup

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.debugLog
import tv.vhx.extension.getAsActivity
import tv.vhx.extension.hideKeyboard
import tv.vhx.util.Branded

/** Passes a click on only when [delay] ms have gone by since the last one it passed on. */
abstract class SafeOnClickListener(private val delay: Long = 500L) : View.OnClickListener {
    /**
     * 0 stands for "no click passed yet".
     */
    private var lastClick = 0L

    /** The activity of the clicked view, while the click is handled. */
    protected var activity: Activity? = null
        private set

    final override fun onClick(view: View) {
        val now = SystemClock.elapsedRealtime()
        // Because lastClick starts at 0, the first click always passes. elapsedRealtime keeps
        // counting in deep sleep and is not moved by wall-clock changes. Example: with delay 500,
        // a click at 1200 after one at 1000 is dropped.
        if (lastClick != 0L && now - lastClick < delay) return
        lastClick = now
        // This is set before onSafeClick so the subclass can read it. It is not cleared afterwards
        // and keeps the last passed click's activity.
        activity = getAsActivity(view.context)
        onSafeClick(view)
    }

    abstract fun onSafeClick(view: View)
}

/** An activity that can send the user to the brand's help center. */
interface TwoFactorAuth {
    /**
     * A null articleUrl opens the brand's help URL instead.
     */
    fun openFreshdeskInBrowser(context: Context, articleUrl: String?) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(articleUrl ?: Branded.helpUrl)))
    }
}

/** Keeps the email being typed, so the sign-in and sign-up forms offer it again. */
internal class EmailFieldTextListener(private val emailField: AppCompatEditText) : (CharSequence?, Int, Int, Int) -> Unit {
    /**
     * This runs on every change. An emptied field stores an empty string, not null.
     */
    override fun invoke(text: CharSequence?, start: Int, before: Int, count: Int) {
        VHXApplication.preferences.subscriptionEmail = text?.toString()
    }
}

/** Done on the password keyboard takes the keyboard away and moves on to Continue. */
internal class PasswordEditorActionListener(private val input: AppCompatEditText, private val view: TvSignUpStepView) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        // Any other action returns false, so the keyboard's default handling goes on.
        if (actionId != EditorInfo.IME_ACTION_DONE) return false
        input.hideKeyboard()
        // Focus is requested KEYBOARD_DISMISS_DELAY ms later rather than at once. Without a
        // Continue button nothing moves, but Done is still consumed.
        view.findViewById<View>(R.id.new_account_continue_button)?.let { it.postDelayed(RequestFocusRunnable(it), TvSignUpStepView.KEYBOARD_DISMISS_DELAY) }
        return true
    }
}

internal class RequestFocusRunnable(private val view: View) : Runnable {
    override fun run() {
        view.requestFocus()
    }
}

/** Continue moves aside by [focusedTranslationX] while it has the focus. */
internal class ContinueFocusChangeListener(private val view: TvSignUpStepView, private val focusedTranslationX: Float) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        // Losing focus animates back to 0, so the button returns to its laid-out place.
        v.animate().translationX(if (hasFocus) focusedTranslationX else 0f).start()
    }
}

/** Errors of the form's validation stream are logged: the form keeps its last state. */
internal object UnhandledErrorHandler : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        debugLog("Sign-up form validation failed", error)
    }
}
