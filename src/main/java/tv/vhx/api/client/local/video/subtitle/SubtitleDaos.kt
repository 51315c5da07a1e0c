/*
 * Room writes for subtitles and offline subtitles, both replacing rows they conflict with. Offline
 * ones are also wiped when clearOfflineContent runs.
 */
package tv.vhx.api.client.local.video.subtitle

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import tv.vhx.api.models.video.subtitle.OfflineSubtitle
import tv.vhx.api.models.video.subtitle.Subtitle

@Dao
interface SubtitleDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(vararg subtitles: Subtitle)
}

@Dao
interface OfflineSubtitleDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(vararg subtitles: OfflineSubtitle)

    @Query("DELETE FROM offline_subtitles")
    fun deleteAll()
}
