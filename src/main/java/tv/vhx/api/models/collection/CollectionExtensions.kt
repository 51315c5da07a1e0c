package tv.vhx.api.models.collection

import tv.vhx.R
import tv.vhx.VHXApplication

/** "3 seasons" for a series with seasons, otherwise "12 videos"; blank when there is nothing to count. */
val Collection.formattedCount: String
    get() = when {
        // A series with no seasons falls through to its video count, so it reads "12 videos"
        // rather than "0 seasons".
        type == CollectionType.SERIES && seasonsCount > 0 -> "$seasonsCount $formattedSeasonsText"
        // Exactly one video takes the singular word; any count above one takes the plural.
        videosCount > 0 -> "$videosCount " + VHXApplication.getString(
            if (videosCount == 1) R.string.general_item_detail_video_text else R.string.general_item_detail_video_plural_text)
        else -> ""
    }

/** The word that follows the season count; zero and counts above one take the plural. */
val Collection.formattedSeasonsText: String
    get() = VHXApplication.getString(
        if (seasonsCount == 1) R.string.general_item_detail_season_text else R.string.general_item_detail_season_plural_text)

/** A collection without its own thumbnail type (or no collection) draws landscape cells. */
val Collection?.thumbnailTypeOrDefault: ThumbnailType
    get() = this?.thumbnailType ?: ThumbnailType.LANDSCAPE
