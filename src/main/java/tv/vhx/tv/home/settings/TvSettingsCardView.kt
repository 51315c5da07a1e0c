package tv.vhx.tv.home.settings

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import tv.vhx.R

/** A settings card of a TV row: an icon over a title (settingsCardIcon, settingsCardTitle), focusable by the D-pad. */
class TvSettingsCardView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    init {
        inflate(context, R.layout.tv_settings_card_view, this)
        // Focusable, touch mode included, so the D-pad can land on the card and leanback can click
        // it.
        isFocusable = true
        isFocusableInTouchMode = true
    }
}
