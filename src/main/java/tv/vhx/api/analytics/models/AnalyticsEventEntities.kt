package tv.vhx.api.analytics.models

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.concurrent.TimeUnit

/** An event the player reports; AnalyticsClient adds the brand, user and device before it is sent. */
interface AnalyticsEvent {
    /**
     * These are var so AnalyticsClient can fill them in after the event is built.
     */
    var productId: Long?
    var siteId: Long?
    var userEmail: String?
    var deviceId: String?

    companion object {
        /**
         * Reads a player event ("name", "video_id", "timestamp" in seconds, "position" in milliseconds);
         * a map without a name is no event.
         */
        fun fromMap(map: Map<String, Any>): AnalyticsEvent? {
            // A missing or non-string name returns null. Every other field is optional.
            val name = map["name"] as? String ?: return null
            return AnalyticsVideoEvent(
                timestamp = (map["timestamp"] as? Number)?.toLong()
                    ?: TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()),
                name = name,
                videoId = (map["video_id"] as? Number)?.toLong(),
                collectionId = null,
                position = (map["position"] as? Number)?.toLong()
            )
        }
    }
}

/** A platform event (app start, screen, sign-in, ...), kept in table analytics_platform_events until sent. */
@Entity(tableName = "analytics_platform_events")
data class AnalyticsPlatformEvent(
    val timestamp: Long,
    val name: String,
    val type: String,
    val platformId: String?,
    val userId: String?,
    val userEmail: String?,
    val deviceId: String?,
    val sessionId: String?,
    val deviceType: String?,
    val platformType: String?,
    val version: String?,
    val screen: String?,
    val brandId: Long,
    val siteId: Long?,
    val videoId: Long?,
    val collectionId: Long?,
    @PrimaryKey(autoGenerate = true) val eventId: Long = 0
)

/** A playback event of a video, kept in table analytics_video_events until sent. */
@Entity(tableName = "analytics_video_events")
data class AnalyticsVideoEvent(
    val timestamp: Long,
    val name: String,
    var videoId: Long?,
    var collectionId: Long?,
    val position: Long? = null,
    override var productId: Long? = null,
    override var siteId: Long? = null,
    override var userEmail: String? = null,
    override var deviceId: String? = null,
    @PrimaryKey(autoGenerate = true) val eventId: Long = 0
) : AnalyticsEvent
