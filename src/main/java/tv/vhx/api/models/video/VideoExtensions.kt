/*
 * Extension members on Video that derive display values: two live-state checks built from
 * isLiveStream and liveStatus, two duration strings built from duration.seconds, and fallback
 * defaults for when metadata or its fields are null.
 */
package tv.vhx.api.models.video

import com.valrebex.player.vhx.model.VHXVideoInfo
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * True for a live stream in any status except ENDED, including statuses that fromString maps to
 * some other value; the enum constants are compared by identity.
 */
fun Video.isLiveOrPending() = isLiveStream && VHXVideoInfo.LiveStatus.fromString(this.liveStatus) !== VHXVideoInfo.LiveStatus.ENDED

val Video.formattedDuration: String
    get() {
        val duration = this.duration.seconds
        val minutes = TimeUnit.SECONDS.toMinutes(duration) % 60
        val seconds = duration % 60
        val hours = TimeUnit.SECONDS.toHours(duration)
        val sb = StringBuilder()
        if (hours > 0) {
            sb.append(String.format("%02d:", hours))
        }
        // Hours appear only when nonzero, so 3725 s gives 01:02:05 and 125 s gives 02:05.
        return sb.append(String.format("%02d", minutes)).append(String.format(":%02d", seconds)).toString()
    }

val Video.formattedDurationSuffixed: String
    get() {
        val duration = this.duration.seconds
        val minutes = TimeUnit.SECONDS.toMinutes(duration) % 60
        val hours = TimeUnit.SECONDS.toHours(duration)
        val seconds = duration % 60 % 60
        val durationBuilder = StringBuilder()
        if (hours >= 1) {
            durationBuilder.append(hours)
            durationBuilder.append(VHXApplication.getString(R.string.general_time_duration_display_hours_format))
        }
        // Minutes win over seconds, so 90 s shows only the minute part. Seconds appear only when
        // minutes are zero and hours are at most 1, so 3605 s shows the hour part and then 5
        // seconds.
        if (minutes > 0) {
            durationBuilder.append(minutes)
            durationBuilder.append(VHXApplication.getString(R.string.general_time_duration_display_minutes_format))
        } else if (hours <= 1 && seconds > 0) {
            durationBuilder.append(seconds)
            durationBuilder.append(VHXApplication.res.getString(R.string.general_time_duration_display_seconds_format))
        }
        // A zero duration yields an empty string.
        return durationBuilder.toString()
    }

/**
 * Unlike isLiveOrPending, this matches only the literal status pending.
 */
fun Video.isLiveAndPending() = isLiveStream && "pending" == liveStatus

val Video.contentType get() = metadata?.contentType ?: "video"

val Video.parentName get() = metadata?.parentName ?: ""
