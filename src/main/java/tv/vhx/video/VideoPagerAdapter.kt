/*
 * Serves the two fixed pages below the player: details, which also holds the comments view, and up
 * next. Both views are built once in the constructor and kept for the adapter's lifetime. The
 * fragment fills them through text() and setUpNext, and the ViewPager only adds and removes those
 * same two views.
 */
package tv.vhx.video

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.viewpager.widget.PagerAdapter
import tv.vhx.R
import tv.vhx.api.models.video.Video
import tv.vhx.comment.CommentsView

/** The pages under the player: the video's details with its comments, and the videos up next. */
class VideoPagerAdapter(private val fragment: VideoDetailFragment) : PagerAdapter() {

    private val inflater = LayoutInflater.from(fragment.requireContext())
    private val detailsPage: View = inflater.inflate(R.layout.page_video_details, null)
    private val upNextPage: LinearLayout = inflater.inflate(R.layout.page_video_up_next, null) as LinearLayout
    val commentsView: CommentsView = detailsPage.findViewById(R.id.comment_box)

    var upNextItems: List<Video> = emptyList()
        private set

    /**
     * Replaces every row with the given list. A tapped row calls goToVideo, which keeps the
     * current video on the back stack.
     */
    fun setUpNext(videos: List<Video>) {
        upNextItems = videos
        upNextPage.removeAllViews()
        videos.forEach { video ->
            val row = inflater.inflate(R.layout.item_up_next, upNextPage, false) as TextView
            row.text = video.name
            row.setOnClickListener { fragment.goToVideo(video.id, video.upNextCollection?.id) }
            upNextPage.addView(row)
        }
    }

    /** Sets a text of the details page; an empty one is hidden. */
    fun text(@IdRes id: Int, text: CharSequence?) {
        detailsPage.findViewById<TextView>(id).apply {
            this.text = text
            // Null and empty text both hide the view.
            visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
    }

    /**
     * Always two pages: 0 is details and 1 is up next.
     */
    override fun getCount() = 2

    override fun getPageTitle(position: Int): CharSequence =
        fragment.getString(if (position == 0) R.string.video_detail_details_page else R.string.video_detail_up_next_page)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val page = if (position == 0) detailsPage else upNextPage
        (page.parent as? ViewGroup)?.removeView(page)
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
        container.removeView(page as View)
    }

    /**
     * Pages are the views themselves, so identity is enough.
     */
    override fun isViewFromObject(view: View, page: Any) = view === page
}
