/*
 * Tests LegacyDatabaseMigration, which moves downloads and their metadata from the legacy vhx.db
 * into the app's Room database and reports the outcome through a callback. The migrate helper
 * turns that callback into a return value with a one-slot queue. It waits up to 20 seconds and
 * gives null on time-out. One test runs with no legacy file. The other builds the four legacy
 * tables by hand, migrates, then reads the Room tables and the emptied legacy table.
 */
package tv.vhx.api.client.local

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.VHXApplication
import tv.vhx.api.client.local.legacy.LegacyDatabaseMigration
import tv.vhx.util.download.manager.DLManager
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LegacyDatabaseMigrationTest {

    private fun migrate(): Boolean? {
        // The queue has a capacity of one, which hands the callback's single result to the waiting
        // test thread.
        val result = ArrayBlockingQueue<Boolean>(1)
        LegacyDatabaseMigration.migrate { result.put(it) }
        // poll returns null if no result arrives within 20 seconds, so the assertion fails instead
        // of hanging.
        return result.poll(20, TimeUnit.SECONDS)
    }

    @Test
    fun withoutLegacyDatabaseStartupContinues() {
        // With no vhx.db present, the migration still reports true.
        assertEquals(true, migrate())
    }

    @Test
    fun movesOfflineVideosAndSubtitlesIntoRoom() {
        // The legacy schema holds one row per table, linked by video id 5 and subtitle id 8.
        SQLiteDatabase.openOrCreateDatabase(VHXApplication.context.getDatabasePath("vhx.db"), null).apply {
            execSQL("CREATE TABLE OfflineVideo (vhxId INTEGER, videoTitle TEXT, path TEXT, completed INTEGER, totalBytes INTEGER, downloadOrder INTEGER)")
            execSQL("INSERT INTO OfflineVideo VALUES (5, 'Offline name', '/movies/5.mp4', 1, 2048, 2)")
            execSQL("CREATE TABLE VHXVideo (vhxId INTEGER, name TEXT, title TEXT, isFree INTEGER, isLiveVideo INTEGER, duration_seconds INTEGER)")
            execSQL("INSERT INTO VHXVideo VALUES (5, 'episode-one', 'Episode One', 1, 0, 125)")
            execSQL("CREATE TABLE VHXSubtitle (vhxId INTEGER, videoId INTEGER, label TEXT, srclang TEXT, srt TEXT, vtt TEXT)")
            execSQL("INSERT INTO VHXSubtitle VALUES (8, 5, 'English', 'en', 'http://127.0.0.1/8.srt', 'http://127.0.0.1/8.vtt')")
            execSQL("CREATE TABLE OfflineSubtitle (vhxId INTEGER, srtDownloadId INTEGER, srtDownloadStatus INTEGER, vttDownloadId INTEGER, vttDownloadStatus INTEGER, srtPath TEXT, vttPath TEXT)")
            // Subtitle 8 has srt status 2 and vtt status 1, and the Room row must keep these
            // values unchanged.
            execSQL("INSERT INTO OfflineSubtitle VALUES (8, 99, 2, 98, 1, '/subs/8.srt', '')")
            close()
        }

        assertEquals(true, migrate())

        val room = VHXApplication.database.openHelper.readableDatabase
        // The videos row takes title and isFree from VHXVideo, and seconds from its
        // duration_seconds.
        room.query("SELECT title, isFree, seconds FROM videos WHERE id = 5").use {
            assertTrue(it.moveToFirst())
            assertEquals("Episode One", it.getString(0))
            assertEquals(1, it.getInt(1))
            assertEquals(125, it.getInt(2))
        }
        // completed = 1 becomes the status COMPLETED, and totalBytes 2048 is stored as
        // currentBytes.
        room.query("SELECT path, status, currentBytes, downloadOrder FROM offline_videos WHERE id = 5").use {
            assertTrue(it.moveToFirst())
            assertEquals("/movies/5.mp4", it.getString(0))
            assertEquals("COMPLETED", it.getString(1))
            assertEquals(2048, it.getInt(2))
            assertEquals(2, it.getInt(3))
        }
        room.query("SELECT srtDownloadStatus, vttDownloadStatus, srtPath FROM offline_subtitles WHERE id = 8").use {
            assertTrue(it.moveToFirst())
            assertEquals(2, it.getInt(0))
            assertEquals(1, it.getInt(1))
            assertEquals("/subs/8.srt", it.getString(2))
        }
        // The subtitle is found by its videoId, 5.
        room.query("SELECT label FROM subtitles WHERE videoId = 5").use {
            assertTrue(it.moveToFirst())
            assertEquals("English", it.getString(0))
        }
        // The legacy file still exists, but its OfflineVideo table has been emptied.
        SQLiteDatabase.openDatabase(VHXApplication.context.getDatabasePath("vhx.db").path, null, 0).use {
            assertEquals(0L, android.database.DatabaseUtils.queryNumEntries(it, "OfflineVideo"))
        }
        // The download manager records that the legacy downloads have been migrated.
        assertTrue(DLManager.legacyDownloadsMigrated)
    }
}
