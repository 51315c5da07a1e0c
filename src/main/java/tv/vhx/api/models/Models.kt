package tv.vhx.api.models

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.TypeConverter
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import java.util.Date

/** Base of the API's JSON models: the model written back as JSON. */
open class JSONModel {
    fun toJsonFormat(): String = GsonBuilder().create().toJson(this)
}

/** One image in its sizes; a Room embedded set of columns (small, medium, large, source, blurred). */
data class Thumbnail(
    var small: String? = null,
    var medium: String? = null,
    var large: String? = null,
    var source: String? = null,
    var blurred: String? = null
)

/** An API link. */
data class Link(@ColumnInfo(name = "href") var href: String? = null)

/** The links of a list page. */
data class ListLinks(
    var self: Link? = null,
    var first: Link? = null,
    var prev: Link? = null,
    var next: Link? = null,
    var last: Link? = null
)

/** The images of an item in other aspect ratios, stored under additional_aspect_ratio_* columns. */
data class AdditionalImages(
    @SerializedName("aspect_ratio_1_1")
    @Embedded(prefix = "additional_aspect_ratio_1_1_") var aspectRatio1by1: Thumbnail? = null,
    @SerializedName("aspect_ratio_2_3")
    @Embedded(prefix = "additional_aspect_ratio_2_3_") var aspectRatio2by3: Thumbnail? = null,
    @SerializedName("aspect_ratio_16_6")
    @Embedded(prefix = "additional_aspect_ratio_16_6_") var aspectRatio16by6: Thumbnail? = null,
    @SerializedName("aspect_ratio_16_14")
    @Embedded(prefix = "additional_aspect_ratio_16_14_") var aspectRatio16by14: Thumbnail? = null
)

/** One page of a list of items. */
class ItemListPage<out T>(
    var count: Int = 0,
    var total: Int = 0,
    @SerializedName("per_page") var perPage: Int = 0,
    @SerializedName("_links") var links: ListLinks? = null,
    var items: List<@UnsafeVariance T> = emptyList()
)

/** Stores dates as milliseconds since the epoch. */
class DateTypeConverter {
    /**
     * Null stays null in both directions. Date(1500) is stored as 1500.
     */
    @TypeConverter
    fun toLong(date: Date?): Long? = date?.time

    @TypeConverter
    fun toDate(time: Long?): Date? = time?.let { Date(it) }
}

/** Stores a link as its href. */
class LinkTypeConverter {
    /**
     * Only href is kept, so a stored Link comes back as Link(href) with nothing else. A null link
     * gives a null column and back.
     */
    @TypeConverter
    fun toString(link: Link?): String? = link?.href

    @TypeConverter
    fun toLink(href: String?): Link? = href?.let { Link(it) }
}
