package tv.vhx.api.models.purchase

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Relation
import tv.vhx.api.models.video.Video

/** One item (video or collection) of a purchase, in table purchase_items. */
@Entity(tableName = "purchase_items", primaryKeys = ["purchase_id", "item_id"])
data class PurchaseItem(
    @ColumnInfo(name = "purchase_id") val purchaseId: Long,
    @ColumnInfo(name = "item_id") val itemId: Long,
    @ColumnInfo(name = "item_type") val itemType: String?
)

/** A purchase with its videos, as PurchaseDao.getInfo reads them. */
class PurchaseInfo {
    /**
     * Room sets these public fields directly. The embedded purchase's columns sit at the top level
     * of the query row.
     */
    @JvmField
    @Embedded
    var purchase: Purchase? = null

    @JvmField
    @Relation(parentColumn = "id", entityColumn = "id")
    var videos: List<Video> = emptyList()
}

