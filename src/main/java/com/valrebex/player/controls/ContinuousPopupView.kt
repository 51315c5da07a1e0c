package com.valrebex.player.controls

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import tv.vhx.R

/**
 * The card shown near the end of a video when the next one follows on its own: its title,
 * thumbnail and the time left, told to the listener set with [setOnRemainingTimeUpdatedListener].
 */
class ContinuousPopupView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    /**
     * This init must stay above the view lookups below, because Kotlin runs init blocks and
     * property initializers in source order. Before inflation, findViewById finds nothing, and the
     * non-null fields would fail.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.view_continuous_popup, this, true)
    }

    private val titleView: TextView = findViewById(R.id.continuous_popup_title)
    val thumbnailImageView: ImageView = findViewById(R.id.continuous_popup_thumbnail)
    val remainingTimeTextView: TextView = findViewById(R.id.continuous_popup_remaining_time)
    val cancelButton: TextView = findViewById(R.id.continuous_popup_cancel)

    private var onRemainingTimeUpdated: ((Long) -> Unit)? = null

    var title: String?
        get() = titleView.text?.toString()
        set(value) {
            titleView.text = value
        }

    fun setOnRemainingTimeUpdatedListener(listener: (remainingMillis: Long) -> Unit) {
        onRemainingTimeUpdated = listener
    }

    /**
     * Does nothing until a listener is set. The view never writes the time itself; the listener
     * decides how to show it.
     */
    fun updateRemainingTime(remainingMillis: Long) {
        onRemainingTimeUpdated?.invoke(remainingMillis)
    }
}
