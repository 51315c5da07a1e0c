package tv.vhx.api.models.video.playstate

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.DateTypeConverter
import java.util.Date

/** Where the user stopped in a video, in table play_states. */
@Entity(tableName = "play_states")
@TypeConverters(DateTypeConverter::class)
class PlayState(
    @PrimaryKey var videoId: Long = 0,
    var timecode: Long = 0,
    var duration: Long = 0,
    @SerializedName("completed") var isCompleted: Boolean = false,
    /** When the user last watched. */
    var timestamp: Date? = null
)

/** Share of the video watched, 0 to 100 (100 once completed). */
val PlayState.percentageViewed: Int
    get() = when {
        // A completed video reads 100 whatever its timecode.
        isCompleted -> 100
        // A duration of zero or less reads 0, which also avoids dividing by zero.
        duration <= 0 -> 0
        else -> (timecode * 100 / duration).coerceIn(0, 100).toInt()
    }
