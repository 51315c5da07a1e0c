package tv.vhx.extension

import android.text.SpannableString
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.util.Patterns

/** True for a text that is an email address. */
@JvmName("isEmailText")
fun CharSequence?.isEmail(): Boolean = !isNullOrBlank() && Patterns.EMAIL_ADDRESS.matcher(this).matches()

/**
 * For Java callers. Null and blank text give false.
 */
fun isEmail(text: CharSequence?): Boolean = text.isEmail()

val CharSequence?.isEmail: Boolean
    /**
     * The explicit JVM names keep this getter, the extension function and isEmail(text) apart on
     * the JVM.
     */
    @JvmName("isEmailProperty") get() = isEmail()

/** The address without its http:// or https:// scheme. */
fun String.removeHttp(): String = replaceFirst(Regex("^https?://", RegexOption.IGNORE_CASE), "")

/**
 * Underlines the whole string. An empty string gets no span.
 */
fun String.underline(): SpannableString = underline(this)

/** The text with the first occurrence of [part] underlined (nothing when it is absent). */
fun String.underline(part: String): SpannableString = SpannableString(this).also {
    val start = indexOf(part)
    // An empty part is skipped because indexOf("") is 0 and would give a zero-length span.
    if (start >= 0 && part.isNotEmpty()) {
        it.setSpan(UnderlineSpan(), start, start + part.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}

/**
 * Null gives "".
 */
fun getValueOrEmpty(text: CharSequence?): String = text?.toString().orEmpty()
