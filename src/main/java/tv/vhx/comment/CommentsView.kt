/*
 * Fetches up to 100 comments of a video with a blocking OkHttp call on the io scheduler and reads
 * them from the answer's _embedded.comments JSON with the REST client's Gson. It then builds one
 * row per comment on the main thread. Both load and removeComment go through showComments, which
 * replaces the backing list and every child view together. At most one fetch is kept: a new load
 * or detaching from the window disposes the previous one.
 */
package tv.vhx.comment

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import okhttp3.Request
import tv.vhx.R
import tv.vhx.api.RestClient
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.extension.hideKeyboard as hideKeyboardOf

/**
 * A video's comments, as the API lists them for the signed-in user; each has an options button
 * that opens [CommentOptionsPopupMenu].
 */
class CommentsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    /**
     * The comments the current rows were built from; only showComments changes it.
     */
    private val comments = mutableListOf<Comment>()
    private var request: Disposable? = null

    init {
        orientation = VERTICAL
    }

    /** Shows the comments of [videoId] once the API has answered. */
    fun load(videoId: Long) {
        // Disposing the earlier fetch keeps a slower answer for a previous video from replacing
        // the newer one's comments.
        request?.dispose()
        // Any failure, such as an HTTP error, an empty body or malformed JSON, shows the
        // empty-state row, the same as a video without comments.
        request = Single.fromCallable { fetch(videoId) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = { showComments(emptyList()) }, onSuccess = ::showComments)
    }

    /**
     * Returns the backing list itself, not a copy, so a caller holding it sees later reloads and
     * removals.
     */
    val shownComments: List<Comment> get() = comments

    fun removeComment(comment: Comment) {
        // Matches by id, so every shown comment with that id goes, and nothing changes but a
        // rebuild when none matches.
        showComments(comments.filter { it.id != comment.id })
    }

    fun hideKeyboard() = hideKeyboardOf()

    override fun onDetachedFromWindow() {
        request?.dispose()
        super.onDetachedFromWindow()
    }

    private fun fetch(videoId: Long): List<Comment> {
        val request = Request.Builder().url(RestClient.baseUrl() + "videos/$videoId/comments?per_page=100").build()
        return RestClient.okHttpClient.newCall(request).execute().use { response ->
            val body = response.body?.string()
            // Throwing here sends a non-2xx status or a missing body to the onError branch in
            // load.
            if (!response.isSuccessful || body == null) throw IllegalStateException("Comments: HTTP ${response.code}")
            // A missing _embedded object or comments field gives null here; Gson returns null for
            // it and orEmpty turns that into an empty list.
            val list = JsonParser.parseString(body).asJsonObject.getAsJsonObject("_embedded")?.get("comments")
            RestClient.getBaseGsonBuilder().create().fromJson<List<Comment>>(list, object : TypeToken<List<Comment>>() {}.type)
                .orEmpty()
        }
    }

    private fun showComments(list: List<Comment>) {
        comments.clear()
        comments.addAll(list)
        removeAllViews()
        val inflater = LayoutInflater.from(context)
        if (list.isEmpty()) {
            // The empty-state layout is attached directly, and the loop below adds nothing for an
            // empty list.
            inflater.inflate(R.layout.item_comment_empty, this, true)
        }
        list.forEach { comment ->
            val row = inflater.inflate(R.layout.item_comment, this, false)
            row.findViewById<TextView>(R.id.comment_content).text = comment.content
            val options = row.findViewById<View>(R.id.comment_options)
            options.setOnClickListener {
                // Each tap builds a new popup for the comment this row captured, anchored to its
                // options button.
                CommentOptionsPopupMenu(context, options, comment, CommentOptionHandler(this, options, comment)).show()
            }
            addView(row)
        }
    }
}
