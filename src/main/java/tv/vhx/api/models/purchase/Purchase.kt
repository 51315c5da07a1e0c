/*
 * Models a purchase as a Room row in the purchases table that Gson also fills from JSON, and
 * exposes it as an Item. Two methods work out its expiry state. appendExpirationDateTo builds
 * display text: the caller's text, a separator, then either a colored expired notice or the time
 * remaining. isExpired applies only to rentals and uses expiresAt when it is set; otherwise it
 * estimates expiry from lastApiSync plus expiresInDays.
 */
package tv.vhx.api.models.purchase

import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.google.gson.annotations.SerializedName

import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.AdditionalImages
import tv.vhx.api.models.DateTypeConverter
import tv.vhx.api.models.LinkTypeConverter
import tv.vhx.api.models.Thumbnail
import tv.vhx.api.models.item.Item
import tv.vhx.util.time.ReadableRelativeTimeSpan

/**
 * The embedded thumbnail, links and images are flattened into columns of the same table, and the
 * type converters let Room store the Date and link fields.
 */
@Entity(tableName = "purchases")
@TypeConverters(DateTypeConverter::class, LinkTypeConverter::class)
data class Purchase (
    @PrimaryKey @SerializedName("id")override var id : Long = 0,
    @SerializedName("title")override var name : String = "",
    @SerializedName("description")override var description: String? = null,
    @Embedded @SerializedName("thumbnail")override var thumbnail: Thumbnail? = Thumbnail(),
    @SerializedName("created_at")override var createdAt : Date = Date(),
    @SerializedName("updated_at")override var updatedAt : Date = Date(),
    @SerializedName("purchased_at")var purchasedAt : Date = Date(),
    @SerializedName("expires_at")var expiresAt : Date? = null,
    var lastApiSync : Date = Date(),
    @SerializedName("expires_in_days")var expiresInDays : Long = 3,
    @SerializedName("purchase_type")var purchaseType : String? = null,
    @SerializedName("videos_count")var videosCount : Int = 0,
    @Embedded @SerializedName("_links")var links : PackageLinks? = PackageLinks(),
    @Embedded @SerializedName("additional_images")override val additionalImages : AdditionalImages? = null
) : Item {
    companion object {
        const val PURCHASE_TYPE_RENTAL : String = "rental"
        const val RENTAL_DEFAULT_EXPIRATION_LENGTH : Long = 260000000
    }

    /**
     * Returns the given text (null is treated as empty) followed by expiry info; when expiresAt is
     * null, the text comes back unchanged with no separator.
     */
    fun appendExpirationDateTo(string : String?) : SpannableString
    {
        return expiresAt?.let { expiry ->
            var displayString = string ?: ""


            // only append an • separator when other text exists
            if (displayString.isNotEmpty()) displayString += " • "

            // A past expiry yields the expired text, colored from the end of the prefix to the end
            // of the string; for example, with "HD • " the span starts at index 5.
            if (expiry.before(Date())) {
                val expirationString = VHXApplication.context.getString(R.string.library_purchases_expired_text)
                return SpannableString(displayString + expirationString).also {
                    it.setSpan(ForegroundColorSpan(VHXApplication.getColor(R.color.offline_video_cancel)), displayString.length, it.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }

            val current = Calendar.getInstance()
            // Milliseconds left until expiry; zero or less still maps to the expired text, but
            // without the color span.
            val spanMs : Long = expiry.time - current.time.time

            val expirationString = when {
                // if the user cannot access this purchase because the expiry date is in the past:
                spanMs <= 0 -> VHXApplication.getString(R.string.library_purchases_expired_text)
                else -> {
                    // the remaining time is formatted down to minutes
                    val spannable = ReadableRelativeTimeSpan.fromMilliseconds(spanMs, ReadableRelativeTimeSpan.TimeSpanUnit.MINUTES)
                    VHXApplication.context.getString(R.string.library_purchases_available_time_text, spannable)
                }
            }
            // Unlike the expired branch above, this result carries no color span.
            SpannableString(displayString + expirationString)

        } ?: SpannableString((string ?: ""))// end expiresAt?.let...
    }

    fun isExpired() : Boolean
    {
        // Only rentals can expire; any other purchase type, including null, is never expired.
        if(purchaseType != PURCHASE_TYPE_RENTAL)
        {
            return false
        }
        else
        {
            expiresAt?.let {
                // With an explicit expiry date, the rental counts as expired strictly after that
                // instant.
                return Date() > it
            } ?: run {
                // Without one, expiry falls expiresInDays after the last sync; with the default of
                // 3, that is lastApiSync plus 259,200,000 ms.
                val checkTime = lastApiSync.time + TimeUnit.DAYS.toMillis(expiresInDays)
                return Date().time > checkTime
            }
        }
    }

}
