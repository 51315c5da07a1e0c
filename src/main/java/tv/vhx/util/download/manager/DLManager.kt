package tv.vhx.util.download.manager

/** The downloads manager: what the data layer tells it. */
object DLManager {

    /** True once downloads of the legacy database were handed over to this downloader. */
    @Volatile
    var legacyDownloadsMigrated = false
        private set

    /** Called when the legacy offline videos were moved into the Room database. */
    fun newDownloaderMigration() {
        legacyDownloadsMigrated = true
    }
}
