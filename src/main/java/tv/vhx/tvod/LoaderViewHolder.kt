package tv.vhx.tvod

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** The spinner row shown while a list loads its next page. */
class LoaderViewHolder(view: View) : RecyclerView.ViewHolder(view)
