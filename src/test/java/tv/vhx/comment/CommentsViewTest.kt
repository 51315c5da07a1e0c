/*
 * Loads video 101's comments into a CommentsView on a bare AppCompatActivity and checks each
 * comment's options popup: Copy on every comment, Delete on the signed-in viewer's own, Report on
 * the others. Each loaded() builds a new view and loads again from the server, so the lists read
 * after reporting and deleting show the server's state, not just what the old view removed. Only
 * the first test signs in, before its first load.
 */
package tv.vhx.comment

import android.content.ClipboardManager
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import tv.vhx.R
import tv.vhx.startApiServer
import tv.vhx.video.signInCustomer
import tv.vhx.video.waitUntil

/** A video's comments from the stand-in, with their options for the signed-in viewer (Ada). */
@RunWith(RobolectricTestRunner::class)
class CommentsViewTest {

    /**
     * Declared before activity, and properties initialize in order, so the server is up before the
     * activity is built.
     */
    private val server = startApiServer()

    @After
    fun tearDown() = server.shutdown()

    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private lateinit var comments: CommentsView

    /** The comments as a new view shows them once loaded. */
    private fun loaded(): List<String?> {
        // Each call puts a fresh CommentsView in place as the content view.
        comments = CommentsView(activity).also { activity.setContentView(it) }
        comments.load(101)
        waitUntil(what = "the comments") { comments.childCount > 0 }
        // The contents of the shown comments, in display order.
        return comments.shownComments.map { it.content }
    }

    /** Opens the options of the comment at [index] and picks [title]; returns the titles offered. */
    private fun pick(index: Int, title: String?): List<String> {
        comments.getChildAt(index).findViewById<android.view.View>(R.id.comment_options).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        // The titles in menu order, so assertions also check the order of the options.
        val titles = (0 until menu.size()).map { menu.getItem(it).title.toString() }
        // A null title only reads the menu; otherwise the item is found at the index of its title.
        title?.let { menu.performIdentifierAction(menu.getItem(titles.indexOf(it)).itemId, 0) }
        return titles
    }

    @Test
    fun ownCommentsAreDeletedOthersReportedAndAnyCopied() {
        signInCustomer("ada@example.com", "harbour1")
        assertEquals(listOf("What an opening!", "The lighthouse scene got me."), loaded())
        // The first comment is the viewer's own, so it offers Delete.
        assertEquals(listOf("Copy", "Delete"), pick(0, null))

        assertEquals(listOf("Copy", "Report"), pick(1, "Copy"))
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Copy puts the comment's full text on the clipboard.
        assertEquals("The lighthouse scene got me.", clipboard.primaryClip!!.getItemAt(0).text)

        pick(1, "Report")
        waitUntil(what = "the report") { ShadowToast.getTextOfLatestToast() == "Thanks, the comment was reported." }
        // After the report, a fresh load no longer includes the reported comment.
        assertEquals(listOf("What an opening!"), loaded())

        pick(0, "Delete")
        waitUntil(what = "the deletion") { comments.shownComments.isEmpty() }
        // After the deletion, a fresh load returns no comments at all.
        assertEquals(emptyList<String>(), loaded())
    }

    @Test
    fun aSignedOutViewerIsOfferedNoDelete() {
        // Signed out, the comment that offered Delete to the signed-in viewer offers Report
        // instead.
        loaded()
        assertEquals(listOf("Copy", "Report"), pick(0, null))
    }
}
