package tv.vhx.api.analytics

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import java.io.IOException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.AnalyticsVideoEvent

/**
 * The app's own analytics: each event is queued in the Room database, then the queue is posted to
 * the API server (base URL from the preferences), oldest first, and what the server took is
 * removed. Events the server did not take stay queued for the next send.
 */
class OTTAnalyticsIntegration : AnalyticsIntegration<OkHttpClient>() {
    private val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
    private val database get() = VHXApplication.database

    override fun initLibrary() {
        library = OkHttpClient()
    }

    override fun logEvent(event: AnalyticsEvent) {
        if (event !is AnalyticsVideoEvent) return
        database.analyticsVideoEvents().insert(event)
        flush()
    }

    override fun logPlatformEvent(event: AnalyticsPlatformEvent) {
        database.analyticsPlatformEvents().insert(event)
        flush()
    }

    /** Sends the queued events; one sender at a time so no event goes twice. */
    @Synchronized
    fun flush() {
        val platformEvents = database.analyticsPlatformEvents()
        platformEvents.oldest(BATCH_SIZE).takeIf { it.isNotEmpty() && post(PLATFORM_EVENTS_PATH, it) }
            ?.let { platformEvents.delete(it) }
        val videoEvents = database.analyticsVideoEvents()
        videoEvents.oldest(BATCH_SIZE).takeIf { it.isNotEmpty() && post(VIDEO_EVENTS_PATH, it) }
            ?.let { videoEvents.delete(it) }
    }

    private fun post(path: String, events: List<Any>): Boolean {
        val client = library ?: return false
        val request = Request.Builder()
            .url(VHXApplication.preferences.baseUrl.trimEnd('/') + path)
            .post(gson.toJson(mapOf("events" to events)).toRequestBody("application/json".toMediaType()))
            .build()
        return try {
            client.newCall(request).execute().use { it.isSuccessful }
        } catch (e: IOException) {
            false
        }
    }

    companion object {
        const val PLATFORM_EVENTS_PATH = "/v2/analytics/platform_events"
        const val VIDEO_EVENTS_PATH = "/v2/analytics/video_events"
        private const val BATCH_SIZE = 100
    }
}
