/*
 * A collection as Gson reads it from the API and as Room stores it in the collections table.
 * Thumbnail, images and links are flattened into columns, while the embedded trailer exists only
 * in the JSON.
 */
package tv.vhx.api.models.collection

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.AdditionalImages
import tv.vhx.api.models.DateTypeConverter
import tv.vhx.api.models.Link
import tv.vhx.api.models.LinkTypeConverter
import tv.vhx.api.models.Thumbnail
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.Metadata
import java.util.Date

/**
 * Gson maps the API's lowercase strings to these constants. An unknown string leaves type null.
 */
enum class CollectionType {
    @SerializedName("generic") GENERIC,
    @SerializedName("dynamic") DYNAMIC,
    @SerializedName("category") CATEGORY,
    @SerializedName("series") SERIES
}

/** How a collection's items are drawn: the width factor of a cell and the image's aspect ratio. */
enum class ThumbnailType(val cellWidthModifier: Float, val aspectRatio: Float) {
    /**
     * Landscape cells take full width with a 16:9 image, about 1.78 wide per unit of height.
     */
    @SerializedName("landscape") LANDSCAPE(1f, 16f / 9f),
    /**
     * Vertical cells take half the width and hold a 2:3 image, about 0.67.
     */
    @SerializedName("vertical") VERTICAL(0.5f, 2f / 3f),
    @SerializedName("square") SQUARE(0.66f, 1f)
}

/** A collection (series, season, category, ...), cached in table collections. */
@Entity(tableName = "collections")
@TypeConverters(DateTypeConverter::class, LinkTypeConverter::class)
class Collection(
    @PrimaryKey override var id: Long = 0,
    override var name: String? = null,
    @SerializedName("items_count") var itemsCount: Int = 0,
    var itemsCountOffline: Int = 0
) : Item {
    /**
     * These fields sit outside the constructor, so Gson and Room fill them after the object is
     * made. Any field the JSON omits keeps its default.
     */
    override var description: String? = null
    @SerializedName("created_at") override var createdAt: Date = Date()
    @SerializedName("updated_at") override var updatedAt: Date = Date()
    @Embedded override var thumbnail: Thumbnail? = null
    @SerializedName("additional_images") @Embedded override var additionalImages: AdditionalImages? = null
    var type: CollectionType? = null
    @SerializedName("videos_count") var videosCount: Int = 0
    @SerializedName("seasons_count") var seasonsCount: Int = 0
    var featured: Boolean = false
    @SerializedName("thumbnail_type") var thumbnailType: ThumbnailType? = null
    @SerializedName("trailer_id") var trailerId: Long = 0
    var tags: List<Metadata.CanonicalCollection>? = null
    /**
     * Through LinkTypeConverter, each link is stored as its href, in the columns links_self and
     * links_items.
     */
    @SerializedName("_links") @Embedded(prefix = "links_") var links: CollectionLinks = CollectionLinks()
    /**
     * Room skips this field, so a collection read from the cache has no embedded trailer.
     */
    @Ignore @SerializedName("_embedded") var embedded: CollectionEmbedded? = null

    data class CollectionLinks(var self: Link? = null, var items: Link? = null)

    class CollectionEmbedded(var trailer: tv.vhx.api.models.video.Video? = null)
}

/** A collection with a page of its items. */
class CollectionWithItems(val collection: Collection, val items: tv.vhx.api.models.ItemListPage<Item>)
