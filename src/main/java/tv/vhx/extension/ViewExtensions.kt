/*
 * Extension functions that act directly on the receiver view through platform APIs. The only state
 * they keep is ViewLazy's per-instance cache and the text watcher's fields. The two fades share
 * the view's property animator and cancel it first, so whichever is called last decides the view's
 * end state. The Activity and View lazyBind variants cache their first non-null lookup, while the
 * Fragment variant looks the view up again on every read.
 */
package tv.vhx.extension

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Matrix
import android.net.Uri
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import tv.vhx.util.ClickableTextSpan
import kotlin.properties.ReadOnlyProperty

private const val FADE_DURATION_MS = 200L

/** Finds the view once it exists, and keeps it. */
private class ViewLazy<T : View>(private val find: () -> T?) : Lazy<T?> {
    private var view: T? = null
    /**
     * A null result is not cached, so a lookup made before the view exists is retried on the next
     * read; once found, that view is returned even if the hierarchy later changes.
     */
    override val value: T? get() = view ?: find().also { view = it }
    override fun isInitialized() = view != null
}

fun <T : View> Activity.lazyBind(@IdRes id: Int): Lazy<T?> = ViewLazy { findViewById<T>(id) }

fun <T : View> View.lazyBind(@IdRes id: Int): Lazy<T?> = ViewLazy { findViewById<T>(id) }

/** Looks the view up in the fragment's current view, which is recreated with the fragment's view. */
fun <T : View> Fragment.lazyBind(@IdRes id: Int): ReadOnlyProperty<Fragment, T?> =
    ReadOnlyProperty { fragment, _ -> fragment.view?.findViewById<T>(id) }

fun View.fadeIn(duration: Long = FADE_DURATION_MS, endAction: (() -> Unit)? = null) {
    animate().cancel()
    // Only a hidden view starts from transparent; a visible one, for example stopped mid fade-out
    // at alpha 0.4, fades up from where it is.
    if (visibility != View.VISIBLE) {
        alpha = 0f
        visibility = View.VISIBLE
    }
    // The end action runs only if the fade finishes; a later fadeIn or fadeOut cancels the
    // animation, and the end action is then dropped.
    animate().alpha(1f).setDuration(duration).withEndAction { endAction?.invoke() }
}

fun View.fadeOut(duration: Long = FADE_DURATION_MS, endAction: (() -> Unit)? = null) {
    animate().cancel()
    // GONE and the alpha reset to 1 happen only when the fade completes, so a plain visibility =
    // VISIBLE later shows the view fully opaque.
    animate().alpha(0f).setDuration(duration).withEndAction {
        visibility = View.GONE
        alpha = 1f
        endAction?.invoke()
    }
}

/** A click listener that disables the view for [delayMillis] after each click. */
fun View.onClick(delayMillis: Long, action: (View) -> Unit) {
    setOnClickListener { view ->
        view.isEnabled = false
        // Re-enabling does not wait for the action. With 500, a second tap within half a second
        // reaches a disabled view and triggers nothing.
        view.postDelayed({ view.isEnabled = true }, delayMillis)
        action(view)
    }
}

/** Scales the image to fill the view, keeping its aspect ratio, anchored at the top centre. */
fun ImageView.scaleTopCenter() {
    scaleType = ImageView.ScaleType.MATRIX
    val fitTopCenter = {
        val image = drawable
        if (image != null && width > 0 && height > 0 && image.intrinsicWidth > 0 && image.intrinsicHeight > 0) {
            // The larger ratio makes the image cover the view: a 100x200 image in a 300x300 view
            // scales by max(3, 1.5) = 3 to 300x600, and its bottom 300 is cut off.
            val scale = maxOf(width.toFloat() / image.intrinsicWidth, height.toFloat() / image.intrinsicHeight)
            imageMatrix = Matrix().apply {
                setScale(scale, scale)
                // Only horizontal overflow is centred: a 400x100 image in that view scales by 3 to
                // 1200x300 and shifts by (300 - 1200) / 2 = -450, trimming equally left and right.
                postTranslate((width - image.intrinsicWidth * scale) / 2f, 0f)
            }
        }
    }
    // It is applied now and after every layout change, because the size is 0 before the first
    // layout; a drawable set later is fitted only at the next layout change.
    fitTopCenter()
    addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> fitTopCenter() }
}

/** [afterTextChanged] gets the arguments of the text change that preceded it. */
fun TextView.addOnTextChangedListener(
    onTextChanged: ((CharSequence?, Int, Int, Int) -> Unit)? = null,
    afterTextChanged: ((CharSequence?, Int, Int, Int) -> Unit)? = null
) {
    addTextChangedListener(object : TextWatcher {
        // These keep the last onTextChanged arguments, because afterTextChanged itself receives
        // only the Editable; they stay 0 until the first change.
        private var start = 0
        private var before = 0
        private var count = 0
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            this.start = start; this.before = before; this.count = count
            onTextChanged?.invoke(s, start, before, count)
        }
        override fun afterTextChanged(s: Editable?) {
            afterTextChanged?.invoke(s, start, before, count)
        }
    })
}

fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
        ?.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Without the JvmName, this and View.hideKeyboard would both compile to a static
 * hideKeyboard(View) in the same file class.
 */
@JvmName("hideKeyboardOf")
fun hideKeyboard(view: View) = view.hideKeyboard()

/** Makes the first occurrence of [text] in this view's text a link that opens [url]. */
fun TextView.linkify(text: String, url: String) {
    val content = SpannableString(this.text)
    val start = content.indexOf(text)
    // An empty text would match at index 0 and give a zero-length span, so it is refused just like
    // a missing one.
    if (start < 0 || text.isEmpty()) return
    content.setSpan(ClickableTextSpan {
        // NEW_TASK lets the start succeed when the view's context is not an activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }, start, start + text.length, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE)
    this.text = content
    // Without LinkMovementMethod, taps never reach the clickable span.
    movementMethod = LinkMovementMethod.getInstance()
}

fun ViewGroup.inflate(@LayoutRes layoutId: Int, attachToRoot: Boolean = false): View =
    LayoutInflater.from(context).inflate(layoutId, this, attachToRoot)

/**
 * A snapshot taken at call time; children added or removed later do not change it.
 */
fun ViewGroup.children(): List<View> = (0 until childCount).map { getChildAt(it) }

fun SeekBar.hideThumb() {
    // mutate keeps the alpha change from reaching other seek bars that share the thumb drawable's
    // state; alpha 0 leaves the thumb in place but invisible.
    thumb?.mutate()?.alpha = 0
}

fun SeekBar.showThumb() {
    thumb?.mutate()?.alpha = 255
}
