package tv.vhx.api.models

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.item.Item
import java.util.Date

/** The brand's product (or a package), cached in table products. */
@Entity(tableName = "products")
@TypeConverters(DateTypeConverter::class)
class Product(
    @PrimaryKey override var id: Long = 0,
    override var name: String? = null,
    override var description: String? = null,
    @SerializedName("created_at") override var createdAt: Date = Date(),
    @SerializedName("updated_at") override var updatedAt: Date = Date(),
    @Embedded override var thumbnail: Thumbnail? = null,
    @SerializedName("additional_images") @Embedded override var additionalImages: AdditionalImages? = null,
    var color: String? = null,
    @SerializedName("is_package") var isPackage: Boolean = false
) : Item
