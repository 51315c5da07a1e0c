/*
 * Room access to cached videos and offline videos. With REPLACE, saving overwrites any row it
 * conflicts with.
 */
package tv.vhx.api.client.local.video

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Maybe
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.Video

@Dao
interface VideoDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(video: Video)

    /**
     * Completes empty on a miss, which lets VideoApiClient fall through to the server or to the
     * server's error.
     */
    @Query("SELECT * FROM videos WHERE id = :id")
    fun get(id: Long): Maybe<Video>
}

@Dao
interface OfflineVideoDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(offlineVideo: OfflineVideo)

    @Query("DELETE FROM offline_videos")
    fun deleteAll()
}

@Dao
interface MetadataDao
