/*
 * A Room DAO interface for video files that declares no methods.
 */
package tv.vhx.api.client.local.video.files

import androidx.room.Dao

@Dao
interface VideoFileDao
