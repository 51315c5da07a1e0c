package tv.vhx.api.models.live

import android.content.Intent
import android.provider.CalendarContract
import com.valrebex.player.vhx.model.VHXVideoInfo
import java.text.DateFormat
import java.util.Date
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.Video

/** A live stream's state and when it was scheduled to start. */
class LiveInfo(val status: VHXVideoInfo.LiveStatus, val scheduledAt: Date?) {

    /** "Live now", "Starts <date>" or "Aired <date>"; a date left unknown is left out. */
    val description: String
        get() {
            // The locale's medium date with a short time; null when no start was scheduled.
            val date = scheduledAt?.let { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(it) }
            return when {
                // Started and disconnected both read "live now". This is checked before the date,
                // so a running stream shows text even with no schedule.
                status == VHXVideoInfo.LiveStatus.STARTED || status == VHXVideoInfo.LiveStatus.DISCONNECTED ->
                    VHXApplication.getString(R.string.live_info_live_now_text)
                // An ended or upcoming stream with no date shows nothing, not a sentence missing
                // its date.
                date == null -> ""
                // Any other status reads "starts".
                status == VHXVideoInfo.LiveStatus.ENDED -> VHXApplication.context.getString(R.string.live_info_aired_text, date)
                else -> VHXApplication.context.getString(R.string.live_info_starts_text, date)
            }
        }

    /** An intent that asks the calendar app to add the event at its scheduled start. */
    fun createCalendarIntent(title: String, description: String): Intent =
        Intent(Intent.ACTION_INSERT)
            .setData(CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, title)
            .putExtra(CalendarContract.Events.DESCRIPTION, description)
            .apply { scheduledAt?.let { putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, it.time) } }
}

/** The live details of a live stream; null for other videos. */
fun Video.getLiveInfo(): LiveInfo? = if (isLiveStream) LiveInfo(VHXVideoInfo.LiveStatus.fromString(liveStatus), scheduledAt) else null

/**
 * With no JvmName, this getter and getLiveInfo() would both compile to getLiveInfo, and the JVM
 * signatures would clash.
 */
val Video.liveInfo: LiveInfo?
    @JvmName("liveInfo") get() = getLiveInfo()
