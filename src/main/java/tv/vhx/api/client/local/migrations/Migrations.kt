/*
 * Room schema migrations, one per version step from 3 up to 13. Room chains them, so a database at
 * version 5 runs 5 to 6, then 6 to 7, and so on through 12 to 13.
 */
package tv.vhx.api.client.local.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

// The steps between the schema versions. What each step changed is not recorded, so each one
// only moves the version on.
object Migration_3_to_4 : Migration(3, 4) { override fun migrate(db: SupportSQLiteDatabase) {} }
/**
 * Each object spans a single step. Room needs every step on the path, so any database at version 4
 * or lower passes through this one.
 */
object Migration_4_to_5 : Migration(4, 5) { override fun migrate(db: SupportSQLiteDatabase) {} }
object Migration_5_to_6 : Migration(5, 6) { override fun migrate(db: SupportSQLiteDatabase) {} }
object Migration_6_to_7 : Migration(6, 7) { override fun migrate(db: SupportSQLiteDatabase) {} }
object Migration_7_to_8 : Migration(7, 8) { override fun migrate(db: SupportSQLiteDatabase) {} }
object Migration_8_to_9 : Migration(8, 9) { override fun migrate(db: SupportSQLiteDatabase) {} }
object Migration_9_to_10 : Migration(9, 10) { override fun migrate(db: SupportSQLiteDatabase) {} }
object Migration_10_to_11 : Migration(10, 11) { override fun migrate(db: SupportSQLiteDatabase) {} }
object Migration_11_to_12 : Migration(11, 12) { override fun migrate(db: SupportSQLiteDatabase) {} }
object Migration_12_to_13 : Migration(12, 13) { override fun migrate(db: SupportSQLiteDatabase) {} }
