/*
 * Binds the purchase info row's start-watching button so that each click reports StartWatching
 * with the row's adapter position. After a click the button stays disabled for one second, which
 * drops repeated taps.
 */
package tv.vhx.tvod

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit
import tv.vhx.R

class PurchaseInfoViewHolder(view: View, actionListener : ((View, Int, PurchaseActionType) -> Unit)? = null) : RecyclerView.ViewHolder(view) {

    init {
        itemView.findViewById<TextView>(R.id.startWatchingButton).apply {
            val debounceTime = TimeUnit.SECONDS.toMillis(1)
            setOnClickListener {
                // Debounce click
                isEnabled = false
                postDelayed({ this@apply.isEnabled = true }, debounceTime)
                // Click: start watch.
                actionListener?.invoke(this, adapterPosition, PurchaseActionType.StartWatching)
            }
        }
    }

}
