/*
 * Room access to cached collections, which CollectionApiClient reads before falling back to the
 * server.
 */
package tv.vhx.api.client.local.collection

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Maybe
import tv.vhx.api.models.collection.Collection

@Dao
interface CollectionDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(collection: Collection)

    /**
     * Completes empty when no row has the id.
     */
    @Query("SELECT * FROM collections WHERE id = :id")
    fun get(id: Long): Maybe<Collection>
}

@Dao
interface CollectionEmbeddedDao
