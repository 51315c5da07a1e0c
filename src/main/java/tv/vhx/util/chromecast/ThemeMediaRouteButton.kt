package tv.vhx.util.chromecast

import android.content.Context
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import androidx.annotation.ColorInt
import androidx.appcompat.view.ContextThemeWrapper
import androidx.mediarouter.app.MediaRouteButton

/**
 * The cast button of the toolbars: a MediaRouteButton themed with the media router's dark theme
 * (the router's dialogs need a theme with an opaque background, which the app's screens may lack),
 * tinted to the toolbar.
 */
class ThemeMediaRouteButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    MediaRouteButton(ContextThemeWrapper(context, androidx.mediarouter.R.style.Theme_MediaRouter), attrs) {

    /** Draws the button in [color] (over a toolbar whose colour changes as it collapses). */
    fun setTintColor(@ColorInt color: Int) {
        // SRC_IN paints every drawn pixel of the button in color while keeping its alpha. A new
        // call replaces the previous filter.
        setLayerType(LAYER_TYPE_HARDWARE, Paint().apply { colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN) })
    }
}
