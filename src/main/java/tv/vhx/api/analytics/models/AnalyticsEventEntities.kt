package tv.vhx.api.analytics.models

import androidx.room.Entity
import androidx.room.PrimaryKey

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
    val videoId: Long?,
    val collectionId: Long?,
    @PrimaryKey(autoGenerate = true) val eventId: Long = 0
)
