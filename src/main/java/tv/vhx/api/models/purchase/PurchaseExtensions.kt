/*
 * Gives a purchase's video-count label, singular only when videosCount is exactly 1.
 */
package tv.vhx.api.models.purchase

import tv.vhx.R
import tv.vhx.VHXApplication

val Purchase.formattedVideosText : String
    get() {
        // Zero and negative counts also take the plural string.
        return if (videosCount != 1) {
            VHXApplication.getString(R.string.general_item_detail_video_plural_text)

        } else {
            VHXApplication.getString(R.string.general_item_detail_video_text)

        }
    }
