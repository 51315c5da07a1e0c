package tv.vhx.util

import android.content.Context
import android.util.TypedValue

/**
 * Example: 16 dp on a density-2 screen is 32 px, with fractions truncated.
 */
object SizeHelper {

    /** [dp] in pixels on this context's screen. */
    fun getPixels(context: Context, dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()
}
