package tv.vhx.util.download.manager

import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.io.File
import tv.vhx.VHXApplication

/** The downloads manager: what the data layer and the home screen tell it. */
object DLManager {

    /** True once downloads of the legacy database were handed over to this downloader. */
    @Volatile
    var legacyDownloadsMigrated = false
        private set

    /** Whether download events may show a toast: only while the home screen is in front. */
    @Volatile
    var toastAllowed = false

    /** Called when the legacy offline videos were moved into the Room database. */
    fun newDownloaderMigration() {
        // Nothing here ever sets it back to false.
        legacyDownloadsMigrated = true
    }

    /** Deletes the downloaded files (another user signed in); the offline rows go with the offline content. */
    fun clearDownloads() {
        Completable.fromAction {
            // Rows are left in place; only files named by a non-null path are deleted. Any error
            // ends the work without a report.
            VHXApplication.database.query("SELECT path FROM offline_videos WHERE path IS NOT NULL", null).use { cursor ->
                while (cursor.moveToNext()) File(cursor.getString(0)).delete()
            }
        }.subscribeOn(Schedulers.io()).onErrorComplete().subscribe()
    }
}
