package tv.vhx.util.chromecast

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.view.ContextThemeWrapper
import androidx.mediarouter.app.MediaRouteButton

/**
 * The cast button of the toolbars: a MediaRouteButton themed with the media router's dark theme
 * (the router's dialogs need a theme with an opaque background, which the app's screens may lack).
 */
class ThemeMediaRouteButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    MediaRouteButton(ContextThemeWrapper(context, androidx.mediarouter.R.style.Theme_MediaRouter), attrs)
