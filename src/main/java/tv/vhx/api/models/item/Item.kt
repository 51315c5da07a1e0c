package tv.vhx.api.models.item

import tv.vhx.api.models.AdditionalImages
import tv.vhx.api.models.Thumbnail
import java.util.Date

/** What every listed thing (collection, video, file, purchase, product) has. */
interface Item {
    val id: Long
    val name: String?
    val description: String?
    val createdAt: Date
    val updatedAt: Date
    /**
     * Null when there is none; list cells then get a blank image URL.
     */
    val thumbnail: Thumbnail?
    val additionalImages: AdditionalImages?
}
