package tv.vhx.util.ui.theme

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils
import tv.vhx.R

/** Reads the current theme's attributes. */
object ThemeManager {

    /**
     * A null context or a missing attribute leaves an empty TypedValue, with resourceId 0 and data
     * 0.
     */
    private fun resolve(context: Context?, @AttrRes attr: Int): TypedValue =
        TypedValue().also { context?.theme?.resolveAttribute(attr, it, true) }

    /** The resource id an attribute points at (0 when the theme lacks it). */
    fun getAttributeDrawable(context: Context, @AttrRes attr: Int): Int = resolve(context, attr).resourceId

    /**
     * Returns the resource id, not a pixel size.
     */
    fun getAttributeDimension(context: Context?, @AttrRes attr: Int): Int = resolve(context, attr).resourceId

    @ColorInt
    fun getAttributeColor(context: Context?, @AttrRes attr: Int): Int = resolve(context, attr).let {
        // A colour resource is read through its id; a literal colour sits in data. A missing
        // attribute gives 0, transparent.
        if (it.resourceId != 0 && context != null) context.resources.getColor(it.resourceId, context.theme) else it.data
    }

    @ColorInt
    fun getActionBarColor(context: Context?): Int = getAttributeColor(context, R.attr.colorPrimary)

    /** The colour of the icons and texts drawn on the action bar. */
    @ColorInt
    fun getActionBarTintColor(context: Context?): Int = getTextColor(getActionBarColor(context))

    /** Black text on light backgrounds, white on dark ones. */
    @ColorInt
    fun getTextColor(@ColorInt backgroundColor: Int): Int =
        if (ColorUtils.calculateLuminance(backgroundColor) > 0.5) Color.BLACK else Color.WHITE

    fun getPlaceholderDrawable(context: Context): Int = getAttributeDrawable(context, R.attr.placeholderDrawable)
}
