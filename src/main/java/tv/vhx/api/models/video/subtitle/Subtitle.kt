/*
 * Holds two Room tables: subtitles, for the tracks a video offers along with their file links, and
 * offline_subtitles, for the local copies. OfflineSubtitle.fromSubtitle starts an offline row from
 * an online one.
 */
package tv.vhx.api.models.video.subtitle

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.Link
import tv.vhx.api.models.LinkTypeConverter

/** A video's subtitle track, in table subtitles. */
@Entity(tableName = "subtitles")
@TypeConverters(LinkTypeConverter::class)
class Subtitle {
    @PrimaryKey var id: Long = 0
    var videoId: Long = 0
    var label: String? = null
    @SerializedName("srclang") var languageCode: String? = null
    var kind: String? = null
    @SerializedName("_links") @Embedded var links: SubtitleLinks? = null
}

data class SubtitleLinks(var srt: Link? = null, var vtt: Link? = null)

/** A downloaded subtitle's files and their download states, in table offline_subtitles. */
@Entity(tableName = "offline_subtitles")
class OfflineSubtitle {
    @PrimaryKey var id: Long = 0
    var videoId: Long = 0
    var label: String? = null
    var languageCode: String? = null
    var srtDownloadStatus: Int = 0
    var vttDownloadStatus: Int = 0
    var srtPath: String? = null
    var vttPath: String? = null

    companion object {
        /**
         * Copies only id, videoId, label and languageCode. Both download statuses stay 0, both
         * paths stay null and the links are not copied, so the files still have to be fetched
         * through the Subtitle's links.
         */
        fun fromSubtitle(subtitle: Subtitle) = OfflineSubtitle().apply {
            id = subtitle.id
            videoId = subtitle.videoId
            label = subtitle.label
            languageCode = subtitle.languageCode
        }
    }
}
