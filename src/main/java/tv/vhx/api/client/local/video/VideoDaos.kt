package tv.vhx.api.client.local.video

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.Video

@Dao
interface VideoDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(video: Video)
}

@Dao
interface OfflineVideoDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(offlineVideo: OfflineVideo)
}

@Dao
interface MetadataDao
