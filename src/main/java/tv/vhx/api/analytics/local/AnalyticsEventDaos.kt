/*
 * Two Room queues of analytics events. An event is inserted, read in batches by oldest, and
 * deleted once handled, so oldest keeps returning the same rows until they are deleted.
 */
package tv.vhx.api.analytics.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent

/** Platform events waiting to be sent, oldest first. */
@Dao
interface AnalyticsPlatformEventDao {
    @Insert
    fun insert(event: AnalyticsPlatformEvent): Long

    @Query("SELECT * FROM analytics_platform_events ORDER BY eventId LIMIT :limit")
    fun oldest(limit: Int): List<AnalyticsPlatformEvent>

    @Delete
    fun delete(events: List<AnalyticsPlatformEvent>)
}

/** Video events waiting to be sent, oldest first. */
@Dao
interface AnalyticsVideoEventDao {
    @Insert
    fun insert(event: AnalyticsVideoEvent): Long

    @Query("SELECT * FROM analytics_video_events ORDER BY eventId LIMIT :limit")
    fun oldest(limit: Int): List<AnalyticsVideoEvent>

    @Delete
    fun delete(events: List<AnalyticsVideoEvent>)
}
