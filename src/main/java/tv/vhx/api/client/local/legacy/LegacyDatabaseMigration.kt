/*
 * Copies content from a legacy SQLite database into the Room-backed DAOs, and moves downloaded
 * files from one external storage directory to another. migrate checks that the legacy database
 * file exists, then on a background thread opens it through ActiveAndroidHelper and calls
 * migrateVideoContent, retrying on IllegalStateException and reporting the outcome through the
 * callback. migrateVideoContent walks every row of the legacy offline video table and builds the
 * matching Video and Subtitle models from the other legacy tables. createOfflineSubtitle queues
 * offline subtitles in the shared offlineSubsToSave list, which is saved and cleared after each
 * offline video is stored. Legacy rows are deleted as they are migrated, and the column readers
 * return defaults for missing columns.
 */
package tv.vhx.api.client.local.legacy

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import java.io.File
import java.util.Date
import kotlin.concurrent.thread
import tv.vhx.VHXApplication
import tv.vhx.api.client.local.video.OfflineVideoDao
import tv.vhx.api.client.local.video.VideoDao
import tv.vhx.api.client.local.video.subtitle.OfflineSubtitleDao
import tv.vhx.api.client.local.video.subtitle.SubtitleDao
import tv.vhx.api.models.Link
import tv.vhx.api.models.Thumbnail
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.Duration
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.VideoEmbedded
import tv.vhx.api.models.video.VideoLinks
import tv.vhx.api.models.video.VideoTracks
import tv.vhx.api.models.video.subtitle.OfflineSubtitle
import tv.vhx.api.models.video.subtitle.Subtitle
import tv.vhx.api.models.video.subtitle.SubtitleLinks
import tv.vhx.util.download.manager.DLManager

/**
 * Singleton, so offlineSubsToSave and the directory getters are shared by every caller of migrate
 * and migrateVideoContent.
 */
object LegacyDatabaseMigration {

    /**
     * Java thread priorities run from 1 to 10 with 5 as normal, so 7 runs the migration thread
     * above normal priority.
     */
    private const val THREAD_PRIORITY = 7
    /**
     * Upper bound on migration attempts: the loop test retriesLeft-- > 0 passes for 10, 9, ..., 1
     * and fails at 0, so the body runs at most 10 times.
     */
    private const val DEFAULT_RETRY_COUNT = 10

    // Old ActiveAndroid Video table names
    private const val VIDEO_TABLE_NAME = "VHXVideo"
    /**
     * Interpolated into raw SQL by migrateVideoContent and createOfflineSubtitle, so these must
     * match the legacy schema exactly.
     */
    private const val SUBTITLE_TABLE_NAME = "VHXSubtitle"
    private const val OFFLINE_VIDEO_TABLE_NAME = "OfflineVideo"
    private const val OFFLINE_SUB_TABLE_NAME = "OfflineSubtitle"

    /**
     * Filled by createOfflineSubtitle while one offline video's subtitles are read, then written
     * by offlineSubsDao.save and emptied right after, so each batch holds only the subtitles of
     * the current offline video.
     */
    private val offlineSubsToSave = arrayListOf<OfflineSubtitle>()

    /**
     * Re-evaluated on every access, creating the directory each time; null when external storage
     * is unavailable.
     */
    private val tempDownloadDir: File?
        get() = VHXApplication.context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)?.apply { mkdirs() }

    /**
     * Target directory for moveLegacyDownloadsToNewDir; also re-evaluated and created on every
     * access.
     */
    private val downloadDir: File?
        get() = VHXApplication.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.apply { mkdirs() }

    /**
     * Does nothing when the movies directory is null or cannot be listed; each top-level entry
     * keeps its name, and the Boolean from renameTo is not checked, so a file that cannot be moved
     * simply stays where it was.
     */
    fun moveLegacyDownloadsToNewDir() {
        tempDownloadDir?.listFiles()?.forEach { file -> file.renameTo(File(downloadDir, file.name)) }
    }

    /**
     * The callback runs on the calling thread when there is no legacy database, and on the
     * migration thread otherwise. It receives true only after migrateVideoContent has returned
     * without throwing on some attempt.
     */
    fun migrate(
        retries: Int = DEFAULT_RETRY_COUNT,
        callback: (continueStartup: Boolean) -> Unit
    ) {
        // First check if an ActiveAndroid db exists. If it doesn't, then there is nothing to migrate so just return.
        if (!VHXApplication.context.getDatabasePath("vhx.db").exists()) {
            // When there is no legacy db, no thread is started and startup continues at once.
            callback.invoke(true)
            return
        }

        // Captured by the thread lambda and written only from that thread; it ends the retry loop
        // once an attempt succeeds.
        var continueStart = false

        logi("[MIGRATION] - INFO: Starting ActiveAndroid migration to Room database...")

        val context = VHXApplication.context
        // start = true launches the thread at once, so migrate returns before the migration
        // finishes and callers must wait for the callback.
        thread(
            isDaemon = false,
            name = "LegacyDatabaseMigrationThread",
            priority = THREAD_PRIORITY,
            start = true,
            contextClassLoader = null
        ) {
            // Example: retries = 3 allows at most three attempts; retries = 0 skips the loop and
            // the callback gets false.
            var retriesLeft = retries
            while (!continueStart && retriesLeft-- > 0) {
                // A fresh helper is opened on each attempt so that a failed open is not reused;
                // the finally block closes it.
                val helper = ActiveAndroidHelper(context)
                try {
                    helper.readableDatabase.apply {
                        migrateVideoContent(this)
                        // Set only after migrateVideoContent returns, so an exception part-way
                        // through leaves it false and allows another attempt.
                        continueStart = true
                        logi("[MIGRATION] - SUCCESS: Migration complete.")
                    }
                } catch (ise: IllegalStateException) {
                    // Only IllegalStateException is retried. Other exceptions, such as an
                    // SQLiteException raised when a legacy table is absent, zero retriesLeft and
                    // end the loop after one attempt.
                    loge("[MIGRATION] - ERROR: Migration error", ise)
                    try {
                        // Wait briefly before retrying
                        Thread.sleep(10L)
                    } catch (ie: InterruptedException) {
                        // Don't care
                    }
                } catch (e: Exception) {
                    // We checked before starting the thread that an AA db exists, so don't keep retrying
                    retriesLeft = 0
                } finally {
                    // Runs after success and after either failure path, so no helper stays open
                    // between attempts.
                    helper.close()
                }
            }

            // False when all attempts threw IllegalStateException or another exception stopped the
            // loop early.
            callback.invoke(continueStart)
        }
    }

    /**
     *  Legacy VHXVideo models and OfflineVideo (offline) models were stored independently.
     *
     *  They had no relationship as far as the database was concerned. So if downloading a video,
     *  there was both an OfflineVideo model stored in its own table and a VHXVideo model stored in
     *  its own table. This should theoretically match the Room tables but that isn't guaranteed.
     *
     *  Migrate the old OfflineVideo entity into the new OfflineVideo table.
     *
     *  Also migrate old VHXVideo data/model into the new Video table.
     */
    internal fun migrateVideoContent(db: SQLiteDatabase) {
        // logi and loge have empty bodies, so these messages produce no output.
        logi("[MIGRATION] - INFO: Starting VHXOfflineVideo migration to new database...")

        // All four DAOs come from the application database, so it must be ready before migration
        // starts.
        val videoDao: VideoDao = VHXApplication.database.videos()
        val offlineVideoDao: OfflineVideoDao = VHXApplication.database.offlineVideos()

        val offlineSubsDao: OfflineSubtitleDao = VHXApplication.database.offlineSubtitles()
        val subsDao: SubtitleDao = VHXApplication.database.subtitles()

        // Closed at the end of this method. If the table does not exist, rawQuery throws and the
        // exception reaches migrate.
        val offlineVidCursor = db.rawQuery("SELECT * FROM $OFFLINE_VIDEO_TABLE_NAME", null)

        // When the table has no rows, nothing is moved, saved or deleted, and
        // DLManager.newDownloaderMigration is not called.
        if (offlineVidCursor.moveToFirst()) {
            // Column indices of the legacy offline video table
            val ovIdColumnIndex = offlineVidCursor.getColumnIndex("vhxId")
            val assetColumnIndex = offlineVidCursor.getColumnIndex("assetId")
            val codecColumnIndex = offlineVidCursor.getColumnIndex("codec")
            val completedColumnIndex = offlineVidCursor.getColumnIndex("completed")
            val downloadIdColumnIndex = offlineVidCursor.getColumnIndex("downloadId")
            val downloadOrderColumnIndex = offlineVidCursor.getColumnIndex("downloadOrder")
            val durationColumnIndex = offlineVidCursor.getColumnIndex("duration")
            val drmExpirationColumnIndex = offlineVidCursor.getColumnIndex("expirationDate")
            val formatColumnIndex = offlineVidCursor.getColumnIndex("format")
            val licenseUrlColumnIndex = offlineVidCursor.getColumnIndex("licenseUrl")
            val merchantColumnIndex = offlineVidCursor.getColumnIndex("merchant")
            val methodColumnIndex = offlineVidCursor.getColumnIndex("method")
            val offlineLicenseColumnIndex = offlineVidCursor.getColumnIndex("offlineLicenseId")
            val parentNameColumnIndex = offlineVidCursor.getColumnIndex("parentName")
            val pathColumnIndex = offlineVidCursor.getColumnIndex("path")
            val qualityColumnIndex = offlineVidCursor.getColumnIndex("quality")
            val qualitySelfUrlColumnIndex = offlineVidCursor.getColumnIndex("qualitySelfUrl")
            val thumbnailColumnIndex = offlineVidCursor.getColumnIndex("thumbnailUrl")
            val totalBytesColumnIndex = offlineVidCursor.getColumnIndex("totalBytes")
            val titleColumnIndex = offlineVidCursor.getColumnIndex("videoTitle")

            // Removes a migrated offline video from the legacy table
            val videoMigrated: (String) -> Unit = { videoId ->
                db.delete(OFFLINE_VIDEO_TABLE_NAME, "vhxId = ?", arrayOf(videoId))
            }

            // Legacy files are moved once per migration, before any row is read, and only when at
            // least one offline video row exists.
            moveLegacyDownloadsToNewDir()

            // The following loop will migrate all offline videos & (separately, subtitles!) with
            // their associated video.
            // moveToNext() returns false when we reach the end of the list
            do {
                // getColumnIndex gives -1 for an absent column, and the read helpers then return
                // defaults. The id falls back to -1 rather than 0, and that -1 then feeds the
                // subtitle and video lookups below.
                val offlineVideo = OfflineVideo().apply {
                    id = safeGetLong(offlineVidCursor, ovIdColumnIndex, -1)
                    videoTitle = safeGetString(offlineVidCursor, titleColumnIndex)
                    thumbnailUrl = safeGetString(offlineVidCursor, thumbnailColumnIndex)
                    licenseUrl = safeGetString(offlineVidCursor, licenseUrlColumnIndex)
                    assetId = safeGetString(offlineVidCursor, assetColumnIndex)
                    merchant = safeGetString(offlineVidCursor, merchantColumnIndex)
                    duration = safeGetLong(offlineVidCursor, durationColumnIndex)
                    qualitySelfUrl = safeGetString(offlineVidCursor, qualitySelfUrlColumnIndex)
                    quality = safeGetString(offlineVidCursor, qualityColumnIndex)
                    format = safeGetString(offlineVidCursor, formatColumnIndex)
                    method = safeGetString(offlineVidCursor, methodColumnIndex)
                    codec = safeGetString(offlineVidCursor, codecColumnIndex)
                    totalBytes = safeGetLong(offlineVidCursor, totalBytesColumnIndex)
                    path = safeGetString(offlineVidCursor, pathColumnIndex)
                    downloadId = safeGetLong(offlineVidCursor, downloadIdColumnIndex)
                    offlineLicenseId = safeGetBlob(offlineVidCursor, offlineLicenseColumnIndex)
                    drmExpirationDate = safeGetLong(offlineVidCursor, drmExpirationColumnIndex)
                    parentName = safeGetString(offlineVidCursor, parentNameColumnIndex)
                    downloadOrder = safeGetInt(offlineVidCursor, downloadOrderColumnIndex, -1)

                    // Mime types were not stored in the legacy table
                    mimeType = null

                    // Only the value 1 marks the download as finished and sets currentBytes to
                    // totalBytes. Any other value leaves status and currentBytes at the
                    // OfflineVideo defaults.
                    if (safeGetInt(offlineVidCursor, completedColumnIndex) == 1) {
                        status = DownloadStatus.COMPLETED
                        currentBytes = totalBytes
                    }
                }

                // Also migrate the video associated with this offline video to the new Video table.
                // We're storing them separately
                val videoColumnsCursor = db.rawQuery(
                    // only 1 entry
                    "SELECT * FROM $VIDEO_TABLE_NAME LIMIT 1",
                    null
                )
                // This cursor only supplies column positions. If the legacy video table is empty,
                // this offline video gets no video, no subtitles and no save, and its legacy row
                // is not deleted.
                if (videoColumnsCursor.moveToFirst()) {
                    // These positions come from the LIMIT 1 query and are reused for
                    // videoMigratedCursor, which selects the same columns from the same table.
                    val vhxIdIndex = videoColumnsCursor.getColumnIndex("vhxId")
                    val createdAtIndex = videoColumnsCursor.getColumnIndex("createdAt")
                    val updatedAtIndex = videoColumnsCursor.getColumnIndex("updatedAt")
                    val nameIndex = videoColumnsCursor.getColumnIndex("name")
                    val titleIndex = videoColumnsCursor.getColumnIndex("title")
                    val descriptionIndex = videoColumnsCursor.getColumnIndex("description")
                    val thumbnailSmallIndex = videoColumnsCursor.getColumnIndex("thumbnail_small")
                    val thumbnailMediumIndex = videoColumnsCursor.getColumnIndex("thumbnail_medium")
                    val thumbnailLargeIndex = videoColumnsCursor.getColumnIndex("thumbnail_large")
                    val statusIndex = videoColumnsCursor.getColumnIndex("status")
                    val uriIndex = videoColumnsCursor.getColumnIndex("uri")
                    val hmUriIndex = videoColumnsCursor.getColumnIndex("hmURI")
                    val durationFormattedIndex = videoColumnsCursor.getColumnIndex("duration_formatted")
                    val durationSecondsIndex = videoColumnsCursor.getColumnIndex("duration_seconds")
                    val drmEnabledIndex = videoColumnsCursor.getColumnIndex("isDrmEnabled")
                    val shortDescIndex = videoColumnsCursor.getColumnIndex("shortDescription")
                    val commentingEnabledIndex = videoColumnsCursor.getColumnIndex("isCommentingEnabled")

                    // See VideoLinks
                    val linksSiteIndex = videoColumnsCursor.getColumnIndex("links_site")
                    // Together with hmURI below, these fill VideoLinks; hmURI becomes links.self.
                    val linksFilesIndex = videoColumnsCursor.getColumnIndex("links_files")
                    val videoPageIndex = videoColumnsCursor.getColumnIndex("video_page")
                    val advertisingIndex = videoColumnsCursor.getColumnIndex("ad_url")

                    val liveStreamIndex = videoColumnsCursor.getColumnIndex("isLiveVideo")
                    val liveStatusIndex = videoColumnsCursor.getColumnIndex("liveStatus")
                    val scheduledAtIndex = videoColumnsCursor.getColumnIndex("scheduledAt")
                    val freeIndex = videoColumnsCursor.getColumnIndex("isFree")

                    // See VHXSubtitle
                    val subtitleColumnsCursor = db.rawQuery(
                        // only 1 entry
                        "SELECT * FROM $SUBTITLE_TABLE_NAME LIMIT 1",
                        null
                    )
                    // The result of moveToFirst is ignored, because column positions come from the
                    // query's result columns and are available even when the subtitle table has no
                    // rows.
                    subtitleColumnsCursor.moveToFirst()
                    val vhxSubIdIndex = subtitleColumnsCursor.getColumnIndex("vhxId")
                    val labelIndex = subtitleColumnsCursor.getColumnIndex("label")
                    val languageCodeIndex = subtitleColumnsCursor.getColumnIndex("srclang")
                    val kindIndex = subtitleColumnsCursor.getColumnIndex("kind")
                    val videoIdIndex = subtitleColumnsCursor.getColumnIndex("videoId")
                    val srtIndex = subtitleColumnsCursor.getColumnIndex("srt")
                    val vttIndex = subtitleColumnsCursor.getColumnIndex("vtt")
                    // Closed as soon as the column positions are taken; later subtitle rows are
                    // read through subCursor.
                    subtitleColumnsCursor.close()

                    // Start building subtitle list
                    val subCursor = db.rawQuery(
                        "SELECT * FROM $SUBTITLE_TABLE_NAME WHERE videoId = ${offlineVideo.id}",
                        null
                    )
                    // Subtitles are matched on videoId equal to the offline video's id. With a
                    // defaulted id of -1, only rows whose videoId is -1 match.
                    val subsList = ArrayList<Subtitle>(subCursor.count)
                    if (subCursor.moveToFirst()) {
                        do {
                            val subtitle = Subtitle().apply {
                                // This id is also the key createOfflineSubtitle uses to find and
                                // delete the legacy offline subtitle row.
                                id = safeGetLong(subCursor, vhxSubIdIndex)
                                videoId = safeGetLong(subCursor, videoIdIndex)
                                label = safeGetString(subCursor, labelIndex)
                                languageCode = safeGetString(subCursor, languageCodeIndex)
                                kind = safeGetString(subCursor, kindIndex)
                                links = SubtitleLinks(
                                    srt = Link(safeGetString(subCursor, srtIndex)),
                                    vtt = Link(safeGetString(subCursor, vttIndex))
                                )
                            }

                            // Queues the matching offline subtitle and deletes its entry from the old table
                            createOfflineSubtitle(subtitle, db)

                            // The same list object is later given to both VideoTracks and
                            // VideoEmbedded.
                            subsList.add(subtitle)

                            // moveToNext() returns false when we reach the end of the list
                        } while (subCursor.moveToNext())
                    } else {
                        logi("[MIGRATION] - INFO: Empty Subtitle cursor")
                    }

                    // Looks up the video row whose vhxId equals the offline video id; only the
                    // first match is read.
                    val videoMigratedCursor = db.rawQuery(
                        // only 1 entry matching offline video id
                        "SELECT * FROM $VIDEO_TABLE_NAME WHERE vhxId = ${offlineVideo.id}",
                        null
                    )
                    // Without a match, no Video or Subtitle is saved, but offline subtitles
                    // already queued for this id are still saved with the offline video below.
                    if (videoMigratedCursor.moveToFirst()) {
                        val thumbnail = Thumbnail().apply {
                            small = safeGetString(videoMigratedCursor, thumbnailSmallIndex)
                            medium = safeGetString(videoMigratedCursor, thumbnailMediumIndex)
                            large = safeGetString(videoMigratedCursor, thumbnailLargeIndex)
                        }

                        val links = VideoLinks().apply {
                            files = Link(safeGetString(videoMigratedCursor, linksFilesIndex))
                            // The legacy hmURI column supplies the self link.
                            self = Link(safeGetString(videoMigratedCursor, hmUriIndex))
                            site = Link(safeGetString(videoMigratedCursor, linksSiteIndex))
                            videoPage = Link(safeGetString(videoMigratedCursor, videoPageIndex))
                            advertising = Link(safeGetString(videoMigratedCursor, advertisingIndex))
                        }

                        // Tracks
                        val tracks = VideoTracks(
                            subtitles = subsList
                        )

                        // Embedded
                        val embedded = VideoEmbedded().apply {
                            subtitles = subsList
                            // The legacy table stores no file list, so embedded files start empty.
                            files = emptyList()
                        }

                        // Duration
                        val duration = Duration().apply {
                            // A missing or NULL seconds column gives 0 and a missing formatted
                            // column gives an empty string.
                            seconds = safeGetLong(videoMigratedCursor, durationSecondsIndex)
                            formatted = safeGetString(videoMigratedCursor, durationFormattedIndex)
                        }

                        // Now ready to save video
                        Video().apply {
                            // Taken from the video row; it equals offlineVideo.id because the
                            // query matched on that value.
                            id = safeGetLong(videoMigratedCursor, vhxIdIndex)
                            name = safeGetString(videoMigratedCursor, nameIndex)
                            description = safeGetString(videoMigratedCursor, descriptionIndex)
                            // Timestamps are read as epoch milliseconds; a missing column gives 0,
                            // so Date(0) is the epoch itself.
                            createdAt = safeGetLong(videoMigratedCursor, createdAtIndex).let { Date(it) }
                            updatedAt = safeGetLong(videoMigratedCursor, updatedAtIndex).let { Date(it) }
                            title = safeGetString(videoMigratedCursor, titleIndex)
                            status = safeGetString(videoMigratedCursor, statusIndex)
                            uri = safeGetString(videoMigratedCursor, uriIndex)
                            // Flags were stored as integers: 1 gives true, while 0, any other
                            // value or a missing column gives false.
                            isDrmEnabled = safeGetInt(videoMigratedCursor, drmEnabledIndex) == 1
                            isFree = safeGetInt(videoMigratedCursor, freeIndex) == 1
                            shortDescription = safeGetString(videoMigratedCursor, shortDescIndex)
                            isCommentingEnabled = safeGetInt(videoMigratedCursor, commentingEnabledIndex) == 1
                            isLiveStream = safeGetInt(videoMigratedCursor, liveStreamIndex) == 1
                            liveStatus = safeGetString(videoMigratedCursor, liveStatusIndex)
                            // Same conversion as createdAt, so an unset schedule becomes Date(0).
                            scheduledAt = safeGetLong(videoMigratedCursor, scheduledAtIndex).let { Date(it) }
                            this.links = links
                            this.thumbnail = thumbnail
                            videoEmbedded = embedded
                            this.tracks = tracks
                            this.duration = duration
                        }.run {
                            // Now save to new table, and also its new associated subs to new table
                            videoDao.save(this)
                            // Saves the subtitles from tracks, which is the same list built from
                            // subCursor above.
                            subsDao.save(*this.tracks.subtitles.toTypedArray())
                        }
                    } else {
                        // The offline video is still saved below even though no Video row was
                        // written for it.
                        logi("[MIGRATION] - INFO: No Video match for id ${offlineVideo.id}")
                    }

                    // close subtitle and video cursors
                    subCursor.close()
                    // Both cursors are closed here whether or not a video row matched.
                    videoMigratedCursor.close()

                    // Only the offline saves and the legacy delete are guarded. A failure is
                    // logged and the loop moves on to the next offline video, leaving its legacy
                    // row in place.
                    try {
                        logi("[MIGRATION] - SAVING: video ${offlineVideo.id} content")

                        // First insert offline video and its associated offline subtitles
                        offlineVideoDao.save(offlineVideo)
                        // Flushes the subtitles queued by createOfflineSubtitle while this offline
                        // video's subtitle rows were read.
                        offlineSubsDao.save(*offlineSubsToSave.toTypedArray())
                        offlineSubsToSave.clear()

                        // The legacy offline row is deleted only after both saves above have
                        // returned.
                        videoMigrated(offlineVideo.id.toString())
                    } catch (e: Exception) {
                        loge("[MIGRATION] - ERROR: Migration error", e)
                    }
                } else {
                    logi("[MIGRATION] - INFO: Empty Video cursor")
                }
                // Closed on every iteration, whether or not the video table had rows.
                videoColumnsCursor.close()

                // moveToNext() returns false when we reach the end of the list
            } while (offlineVidCursor.moveToNext())

            // Called once after the loop, only when the offline video table had at least one row.
            DLManager.newDownloaderMigration()
        } else {
            // Nothing to migrate; execution falls through to close the cursor.
            logi("[MIGRATION] - INFO: Empty OfflineVideo cursor")
        }

        // Closed on both branches, so the cursor never outlives this call unless an exception
        // occurs earlier.
        offlineVidCursor.close()

        logi("[MIGRATION] - FINISHED: VHXOfflineVideo migration!")
    }

    /**
     *  Helper function for `migrateVideoContent(...)` only.
     *
     *  Retrieve the offline subtitle entity off the old OfflineSubtitle table and queue it for
     *  saving to the new Room OfflineSubtitle table.
     */
    private fun createOfflineSubtitle(subtitle: Subtitle, db: SQLiteDatabase) {
        // Called once for each legacy subtitle row belonging to the current offline video.
        logi("[MIGRATION] - INFO: Starting VHXOfflineSubtitles migration to new database...")

        // Matches the legacy offline subtitle on vhxId equal to the subtitle's id.
        val offlineSubCursor = db.rawQuery(
            "SELECT * FROM $OFFLINE_SUB_TABLE_NAME WHERE vhxId = ${subtitle.id}",
            null
        )

        // Only the first matching row is read, even when the logged count is greater than 1.
        if (offlineSubCursor.moveToFirst()) {
            val offlineSubCursorCount = offlineSubCursor.count
            logi("[MIGRATION] - OfflineSubs match count = $offlineSubCursorCount")

            // Missing columns give -1 here, so the corresponding status defaults to 0 and the path
            // to an empty string.
            val srtDownloadStatusIndex = offlineSubCursor.getColumnIndex("srtDownloadStatus")
            val vttDownloadStatusIndex = offlineSubCursor.getColumnIndex("vttDownloadStatus")
            val srtPathIndex = offlineSubCursor.getColumnIndex("srtPath")
            val vttPathIndex = offlineSubCursor.getColumnIndex("vttPath")

            // Starts from OfflineSubtitle.fromSubtitle(subtitle) and overrides only the two
            // download statuses and two paths with legacy values.
            OfflineSubtitle.fromSubtitle(subtitle).apply {
                srtDownloadStatus = safeGetInt(offlineSubCursor, srtDownloadStatusIndex)
                vttDownloadStatus = safeGetInt(offlineSubCursor, vttDownloadStatusIndex)
                srtPath = safeGetString(offlineSubCursor, srtPathIndex)
                vttPath = safeGetString(offlineSubCursor, vttPathIndex)
            }.run {
                // Queueing happens only when at least one path is non-blank. For example, srtPath
                // "" with a non-empty vttPath is queued, while two empty paths are skipped.
                try {
                    // Only create if downloaded paths are valid...
                    if ((srtPath.isNullOrBlank().not() || vttPath.isNullOrBlank().not())) {
                        // Saved later by migrateVideoContent together with the current offline
                        // video.
                        offlineSubsToSave.add(this)
                    }
                    // always delete though
                    db.delete(OFFLINE_SUB_TABLE_NAME, "vhxId = ?", arrayOf(this.id.toString()))
                } catch (e: Exception) {
                    // Errors are logged and not rethrown, so one bad subtitle does not stop the
                    // caller's subtitle loop.
                    loge("[MIGRATION] - ERROR", e)
                }
            }
        } else {
            logi("[MIGRATION] - INFO: No $OFFLINE_SUB_TABLE_NAME match for Subtitle id:${subtitle.id}")
        }

        // Closed whether or not a match was found.
        offlineSubCursor.close()

        logi("[MIGRATION] - FINISHED: VHXOfflineSubtitles migration!")
    }

    // Log helpers, no output in this build
    internal fun logi(msg: String) {
    }

    /**
     * Empty body, so failures passed here are not reported anywhere.
     */
    internal fun loge(msg: String, throwable: Throwable? = null) {
    }

    // Column index safe methods - returns defValue if no column found or index < 0
    private fun safeGetInt(cursor: Cursor?, columnIndex: Int, defValue: Int = 0) =
        if (columnIndex > -1) cursor?.getInt(columnIndex) ?: defValue else defValue

    /**
     * A NULL cell makes getString return null, which the elvis operator also turns into the
     * default, so a NULL path reads as an empty string.
     */
    private fun safeGetString(cursor: Cursor?, columnIndex: Int, defValue: String = "") =
        if (columnIndex > -1) cursor?.getString(columnIndex) ?: defValue else defValue

    /**
     * Used for ids, sizes and timestamps, so a missing column reads as 0 unless the caller passes
     * another default, as the offline video id does with -1.
     */
    private fun safeGetLong(cursor: Cursor?, columnIndex: Int, defValue: Long = 0L) =
        if (columnIndex > -1) cursor?.getLong(columnIndex) ?: defValue else defValue

    /**
     * The default is null rather than an empty array, so a missing license column leaves
     * offlineLicenseId null.
     */
    private fun safeGetBlob(cursor: Cursor?, columnIndex: Int, defValue: ByteArray? = null) =
        if (columnIndex > -1) cursor?.getBlob(columnIndex) ?: defValue else defValue
}
