/*
 * Gson model for an extra file: the Item fields plus a format string and a nested links object
 * whose source link is read from the JSON.
 */
package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.AdditionalImages
import tv.vhx.api.models.Link
import tv.vhx.api.models.Thumbnail
import tv.vhx.api.models.item.Item
import java.util.Date

/**
 * Every parameter has a default, so Kotlin adds a no-argument constructor and keys missing from
 * the JSON keep these values, such as id -1.
 */
data class ExtraFile(
        override var id: Long = -1,
        override var name: String? = null,
        override var description: String? = null,
        override var createdAt: Date = Date(),
        override var updatedAt: Date = Date(),
        override var thumbnail: Thumbnail? = null,
        @SerializedName("additional_images")
        override var additionalImages: AdditionalImages? = null,
        @SerializedName("_links")
        var links: ExtraFileLinks? = null,

        var format: String = ""
) : Item {
    data class ExtraFileLinks(
            var source: Link? = null
    )
}
