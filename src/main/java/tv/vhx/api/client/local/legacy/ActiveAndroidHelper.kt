package tv.vhx.api.client.local.legacy

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** Opens the old ActiveAndroid database "vhx.db" as it is, to read it for the migration. */
class ActiveAndroidHelper(context: Context) : SQLiteOpenHelper(context, "vhx.db", null, 1) {
    /**
     * Left empty, so opening the file never creates or changes tables in it.
     */
    override fun onCreate(db: SQLiteDatabase) {}
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    /**
     * The default throws when the file's version is above 1. This override lets such a file open
     * as it is.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}
