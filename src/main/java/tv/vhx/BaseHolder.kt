package tv.vhx

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Base of the app's list cells. */
abstract class BaseHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
