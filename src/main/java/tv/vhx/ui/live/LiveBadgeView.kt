package tv.vhx.ui.live

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import tv.vhx.R

/** A "LIVE" (or "UPCOMING") badge with an optional label beside it, such as the start time. */
class LiveBadgeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val badgeTextView: TextView
    /**
     * Nullable, as is every use of it.
     */
    val labelTextView: TextView?

    init {
        View.inflate(context, R.layout.view_live_badge, this)
        badgeTextView = findViewById(R.id.live_badge_text)
        labelTextView = findViewById(R.id.live_badge_label)
    }

    fun setLive(isLive: Boolean) {
        badgeTextView.setText(if (isLive) R.string.live_badge_live_text else R.string.live_badge_upcoming_text)
        // Selected only when live, so state-based styling can tell live from upcoming.
        badgeTextView.isSelected = isLive
    }

    /** A null or empty label hides it. */
    fun setLabel(label: CharSequence?) {
        labelTextView?.text = label
        // GONE, so a missing label takes no room.
        labelTextView?.visibility = if (label.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
