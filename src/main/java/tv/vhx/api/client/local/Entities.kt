package tv.vhx.api.client.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent
import tv.vhx.api.models.Product
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.purchase.PurchaseItem
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.api.models.video.subtitle.OfflineSubtitle
import tv.vhx.api.models.video.subtitle.Subtitle

// The models that are stored as they are.
typealias CollectionEntity = Collection
/**
 * These are aliases, not new classes. Each one is the model itself with its own table, so changing
 * such a model changes the stored schema and needs a new version and migration step.
 */
typealias ProductEntity = Product
typealias VideoEntity = Video
typealias OfflineVideoEntity = OfflineVideo
typealias SubtitleEntity = Subtitle
typealias OfflineSubtitleEntity = OfflineSubtitle
typealias PlayStateEntity = PlayState
typealias PurchaseEntity = Purchase
typealias PurchaseItemEntity = PurchaseItem
/**
 * The analytics events live in the same database as the catalogue.
 */
typealias AnalyticsPlatformEventEntity = AnalyticsPlatformEvent
typealias AnalyticsVideoEventEntity = AnalyticsVideoEvent

/** A collection inside another one (seasons of a series, ...), at a position. */
@Entity(tableName = "collection_relationships", primaryKeys = ["parentId", "collectionId"])
class CollectionRelationshipEntity(val parentId: Long, val collectionId: Long, val position: Int)

/** A video inside a collection, at a position. */
@Entity(tableName = "video_relationships", primaryKeys = ["collectionId", "videoId"])
class VideoRelationshipEntity(val collectionId: Long, val videoId: Long, val position: Int)

/** Any item inside a list (collection, product, ...), at a position. */
@Entity(tableName = "item_relationships", primaryKeys = ["parentId", "itemId"])
class ItemRelationshipEntity(val parentId: Long, val itemId: Long, val itemType: String?, val position: Int)

/** One playable file of a video. */
@Entity(tableName = "video_files")
class VideoFileEntity(
    @PrimaryKey val id: Long,
    val videoId: Long,
    val quality: String?,
    val format: String?,
    val codec: String?,
    @SerializedName("href") val url: String?
)

/** A name-value piece of a video's metadata (cast, crew, genre, ...). */
@Entity(tableName = "metadata", primaryKeys = ["videoId", "name", "value"])
class MetadataEntity(val videoId: Long, val name: String, val value: String)
