/*
 * A Room DAO interface for play states that declares no methods.
 */
package tv.vhx.api.client.local.video.playstate

import androidx.room.Dao

@Dao
interface PlayStateDao
