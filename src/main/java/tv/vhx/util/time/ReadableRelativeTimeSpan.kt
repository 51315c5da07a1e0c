package tv.vhx.util.time

import tv.vhx.R
import tv.vhx.VHXApplication
import java.util.concurrent.TimeUnit

/** A span of time as readable text ("2 days 3 hours"), down to a smallest unit. */
object ReadableRelativeTimeSpan {

    enum class TimeSpanUnit(val timeUnit: TimeUnit, val pluralId: Int) {
        DAYS(TimeUnit.DAYS, R.plurals.time_span_days),
        HOURS(TimeUnit.HOURS, R.plurals.time_span_hours),
        MINUTES(TimeUnit.MINUTES, R.plurals.time_span_minutes)
    }

    /**
     * Each unit from days to [smallestUnit] that is not zero, what is under the smallest unit
     * dropped; a span shorter than the smallest unit reads as zero of it.
     */
    fun fromMilliseconds(milliseconds: Long, smallestUnit: TimeSpanUnit): String {
        // Negative spans count as zero.
        var rest = milliseconds.coerceAtLeast(0)
        // Units run in declared order, days first. Example: 90,061,000 ms down to MINUTES gives 1
        // day, 1 hour, 1 minute.
        val parts = TimeSpanUnit.values().filter { it.ordinal <= smallestUnit.ordinal }.mapNotNull { unit ->
            val count = unit.timeUnit.convert(rest, TimeUnit.MILLISECONDS)
            rest -= unit.timeUnit.toMillis(count)
            if (count > 0) quantity(unit, count) else null
        }
        // When every count is zero, the smallest unit is shown as 0. For example, 30 seconds with
        // MINUTES reads as zero minutes.
        return parts.ifEmpty { listOf(quantity(smallestUnit, 0)) }.joinToString(" ")
    }

    private fun quantity(unit: TimeSpanUnit, count: Long): String =
        VHXApplication.res.getQuantityString(unit.pluralId, count.toInt(), count)
}
