/*
 * Shows help-center sections in a RecyclerView, where each section lists at most
 * MAX_ARTICLES_COUNT articles until its "see all" row is tapped. The constructor flattens the
 * sections into fullList once. updateDisplayedList filters that list into displayedList by each
 * section's expanded flag, and a see-all click sets the flag and filters again. Each row's view
 * type is its layout resource id.
 */
package tv.vhx.support

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.inflate

internal class HelpCenterAdapter(list: List<HelpCenterViewModel.HelpCenterSection>, openArticle: (Long) -> Unit) : RecyclerView.Adapter<HelpCenterAdapter.HelpCenterViewHolder>() {

    companion object {
        const val MAX_ARTICLES_COUNT = 10

        const val SECTION_RESOURCE_ID = R.layout.row_help_center_section
        const val ARTICLE_RESOURCE_ID = R.layout.row_help_center_article
        const val SEE_ALL_RESOURCE_ID = R.layout.row_help_center_see_all
    }

    /**
     * Every row in order, hidden ones included; it is built only in init and not changed
     * afterwards.
     */
    private val fullList = mutableListOf<HelpCenterItem>()
    /**
     * Rows currently shown; adapter positions and view types index into this list.
     */
    private val displayedList = mutableListOf<HelpCenterItem>()

    init {
        list.forEach { section ->
            val sectionItem = SectionItem(section.name, false)

            fullList.add(sectionItem)
            section.articles.forEachIndexed { index, article ->
                if (index == MAX_ARTICLES_COUNT) {
                    fullList.add(SeeAllItem(VHXApplication.context.getString(R.string.general_see_all_help_text, section.articles.size), {
                        // The closure holds this section's own SectionItem; after expanding, the
                        // rebuild skips the see-all row and shows all 15 articles.
                        sectionItem.expanded = true
                        updateDisplayedList()
                    }))
                }
                fullList.add(ArticleItem(article.title, { openArticle(article.id) }))
            }
        }
        updateDisplayedList()
    }

    // Once a "see all" row is shown for a collapsed section, the remaining articles stay hidden
    private fun updateDisplayedList() {
        var sectionExpanded = false
        var sectionCollapsed = false

        displayedList.clear()
        fullList.forEach { helpCenterItem ->
            if (helpCenterItem is SectionItem) {
                sectionExpanded = helpCenterItem.expanded
                // Reset for each section so one collapsed section does not hide the next section's
                // articles.
                sectionCollapsed = false
                displayedList.add(helpCenterItem)
            } else if (helpCenterItem is SeeAllItem) {
                if (!sectionExpanded) {
                    sectionCollapsed = true
                    displayedList.add(helpCenterItem)
                }
            } else if (helpCenterItem is ArticleItem) {
                if (!sectionCollapsed) {
                    displayedList.add(helpCenterItem)
                }
            }
        }
        // A full refresh; no per-row change notifications are sent.
        notifyDataSetChanged()
    }

    /**
     * The view type is a layout resource id, so it is inflated directly.
     */
    override fun onCreateViewHolder(parent: ViewGroup, resId: Int): HelpCenterViewHolder {
        val inflatedView = parent.inflate(resId)
        return HelpCenterViewHolder(inflatedView)
    }

    override fun getItemCount(): Int = this.displayedList.size

    override fun onBindViewHolder(holder: HelpCenterViewHolder, position: Int) {
        val item = displayedList[position]
        holder.bind(item)
    }

    override fun getItemViewType(position: Int): Int {
        return displayedList[position].resourceId
    }

    open class HelpCenterItem(val title: String, val resourceId: Int, val onClick: () -> Unit)

    class SectionItem(title: String, var expanded: Boolean) : HelpCenterItem(title, SECTION_RESOURCE_ID, {})

    class ArticleItem(title: String, onClick: () -> Unit) : HelpCenterItem(title, ARTICLE_RESOURCE_ID, onClick)

    class SeeAllItem(title: String, onClick: () -> Unit) : HelpCenterItem(title, SEE_ALL_RESOURCE_ID, onClick)

    class HelpCenterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        // Looked up once per holder and nullable, so rows whose layout lacks R.id.title bind
        // without text.
        val title by lazy { itemView.findViewById<TextView?>(R.id.title) }

        internal fun bind(item: HelpCenterItem) {
            title?.text = item.title
            val delayMillis = TimeUnit.SECONDS.toMillis(1)
            // Briefly disable the row after a click to ignore repeated taps
            itemView.setOnClickListener {
                itemView.isEnabled = false
                itemView.postDelayed({ itemView.isEnabled = true }, delayMillis)
                item.onClick()
            }
        }
    }
}
