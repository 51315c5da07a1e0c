/*
 * Inflates a preference row into a focusable card whose background switches between transparent
 * and the dialog background color as it gains or loses focus, so a TV remote user can see the
 * selected row.
 */
package tv.vhx.tv.home.settings.preferences

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import tv.vhx.R

class TvSettingsPreferenceView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : CardView(context, attrs, defStyleAttr) {

    private val defaultBackgroundColor: Int
    private val selectedBackgroundColor: Int

    init {
        View.inflate(context, R.layout.tv_settings_preference_view, this)

        // Without focusability the D-pad can never land on the card, so the focus listener below
        // would never fire.
        isFocusable = true
        defaultBackgroundColor = Color.TRANSPARENT
        selectedBackgroundColor = ContextCompat.getColor(context, R.color.tv_dialog_background_color)

        setBackgroundColor(defaultBackgroundColor)
        onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
            setBackgroundColor(if (hasFocus) selectedBackgroundColor else defaultBackgroundColor)
        }
    }
}
