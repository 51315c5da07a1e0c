/*
 * Defines the Room table offline_videos, one row per downloaded or downloading video, and
 * DownloadStatus, the enum its status column holds. Every field is mutable and has a default, so
 * Room builds rows through the no-argument constructor and sets each column; a new row starts
 * PENDING.
 */
package tv.vhx.api.models.video

import androidx.room.Entity
import androidx.room.PrimaryKey

enum class DownloadStatus { PENDING, DOWNLOADING, PAUSED, COMPLETED, FAILED }

/** A downloaded (or downloading) video's file and licence, in table offline_videos. */
@Entity(tableName = "offline_videos")
class OfflineVideo {
    @PrimaryKey var id: Long = 0
    var videoTitle: String? = null
    var thumbnailUrl: String? = null
    var licenseUrl: String? = null
    var assetId: String? = null
    var merchant: String? = null
    var duration: Long = 0
    var qualitySelfUrl: String? = null
    var quality: String? = null
    var format: String? = null
    var method: String? = null
    var codec: String? = null
    var mimeType: String? = null
    var totalBytes: Long = 0
    /**
     * Download progress is currentBytes against totalBytes; both start at 0.
     */
    var currentBytes: Long = 0
    var path: String? = null
    var downloadId: Long = 0
    var offlineLicenseId: ByteArray? = null
    var drmExpirationDate: Long = 0
    var parentName: String? = null
    var downloadOrder: Int = -1
    var status: DownloadStatus = DownloadStatus.PENDING
}
