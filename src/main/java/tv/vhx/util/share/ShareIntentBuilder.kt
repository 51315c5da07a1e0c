/*
 * Builds a plain-text share intent for a collection, then opens the system chooser with it.
 * buildForCollection must run before show, and show does nothing until it has.
 */
package tv.vhx.util.share

import android.app.Activity
import android.content.Intent
import tv.vhx.R
import tv.vhx.api.models.collection.Collection

/** Builds the system share sheet for an item: its name and address as plain text. */
class ShareIntentBuilder {

    private var activity: Activity? = null
    private var intent: Intent? = null

    fun buildForCollection(activity: Activity, collection: Collection): ShareIntentBuilder {
        // The text is the name and the self link, one per line. Either one may be missing and is
        // then skipped, so with both missing the text is empty.
        val text = listOfNotNull(collection.name, collection.links.self?.href).joinToString("\n")
        this.activity = activity
        intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, collection.name)
            .putExtra(Intent.EXTRA_TEXT, text)
        return this
    }

    fun show() {
        val activity = activity ?: return
        val intent = intent ?: return
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.general_actions_share_title)))
    }
}
