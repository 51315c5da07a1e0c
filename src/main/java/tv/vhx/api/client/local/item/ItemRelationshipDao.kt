/*
 * A Room DAO interface that declares no methods.
 */
package tv.vhx.api.client.local.item

import androidx.room.Dao

@Dao
interface ItemRelationshipDao
