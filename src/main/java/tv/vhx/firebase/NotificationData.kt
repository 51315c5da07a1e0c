package tv.vhx.firebase

import android.os.Bundle
import tv.vhx.home.HomeActivity

/**
 * A push message tapped while the app was in the background arrives as the launch intent's extras,
 * its data fields as strings ("video", "collection"). Adds the ids that parse as the launch extras
 * HomeActivity opens (LaunchVideoExtra, LaunchCollectionExtra) to this bundle and returns it.
 */
fun Bundle.parseNotificationData(): Bundle = apply {
    (get("video") as? String)?.toLongOrNull()?.let { putLong(HomeActivity.LAUNCH_VIDEO_EXTRA, it) }
    (get("collection") as? String)?.toLongOrNull()?.let { putLong(HomeActivity.LAUNCH_COLLECTION_EXTRA, it) }
}
