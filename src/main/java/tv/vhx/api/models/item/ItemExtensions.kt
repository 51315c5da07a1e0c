package tv.vhx.api.models.item

import androidx.core.text.HtmlCompat
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.Video
import tv.vhx.util.Branded
import tv.vhx.util.Device

/** The description as HTML for a text view; plain line breaks become <br>. Blank when there is none. */
val Item.descriptionHtml: String
    get() = description.orEmpty().trim().replace("\n", "<br>")

/** The description with any HTML markup removed. */
val Item.descriptionPlainText: String
    get() = HtmlCompat.fromHtml(descriptionHtml, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim()

/** The wide image a featured cell fills: 16:14 on phones, 16:6 elsewhere; null when the item has none. */
val Item.fullTakeoverThumbnail: String?
    get() = (if (Device.type == Device.Type.PHONE) additionalImages?.aspectRatio16by14 else additionalImages?.aspectRatio16by6)
        ?.let { it.large ?: it.source }

/** A video the signed-in user can't watch: not free, and no subscription to this brand on record. */
val Item.isLocked: Boolean
    get() = this is Video && !isFree && !(VHXApplication.preferences.isLoggedIn &&
            VHXApplication.preferences.customer?.hasSubscriptionFor(Branded.id) == true)

/**
 * The medium size. Blank, never null, when the item has no thumbnail.
 */
val Item.listThumbnailOrBlank: String get() = thumbnail?.medium.orEmpty()

/**
 * The medium 1:1 image, blank when either the images or that size are missing.
 */
val Item.squareThumbnailOrBlank: String get() = additionalImages?.aspectRatio1by1?.medium.orEmpty()

/**
 * The medium 2:3 image, blank when missing.
 */
val Item.verticalThumbnailOrBlank: String get() = additionalImages?.aspectRatio2by3?.medium.orEmpty()

/**
 * A null name reads as blank.
 */
fun getNameOrEmpty(item: Item): String = item.name.orEmpty()
