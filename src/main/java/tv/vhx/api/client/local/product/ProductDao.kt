/*
 * A Room DAO interface for products that declares no methods.
 */
package tv.vhx.api.client.local.product

import androidx.room.Dao

@Dao
interface ProductDao
