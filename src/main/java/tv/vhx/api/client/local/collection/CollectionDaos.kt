package tv.vhx.api.client.local.collection

import androidx.room.Dao

@Dao
interface CollectionDao

@Dao
interface CollectionEmbeddedDao
