package com.valrebex.player.vhx

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.valrebex.player.vhx.model.VHXVideoInfo
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import tv.vhx.api.RestClient

/** Called back with a fetch's result or why it failed, on a background thread. */
interface FetchListener<T> {
    /**
     * OkHttp calls back on its own threads, never the main one.
     */
    fun onSuccess(result: T)
    fun onFailure(throwable: Throwable)
}

/** The API answered a fetch with an HTTP error. */
open class FetchFailedException(val statusCode: Int) : IOException("Fetch failed with HTTP $statusCode")

/** The user may not watch the video (HTTP 403). */
class ForbiddenException : FetchFailedException(403)

/** The player's client of the API: a video's playback info (with its files) and its live status. */
class VHXClient private constructor() {

    /** The video with its files; a video the user may not watch fails with ForbiddenException. */
    fun loadVHXVideoInfo(videoId: Long, listener: FetchListener<VHXVideoInfo>) {
        // Two requests in sequence: the video, then its files. Either failing ends in one
        // onFailure, and the second isn't made if the first fails.
        fetch("videos/$videoId", listener) { video ->
            fetch("videos/$videoId/files", listener) { files ->
                val embedded = video.getAsJsonObject("_embedded") ?: JsonObject().also { video.add("_embedded", it) }
                // The files are attached under the video's "_embedded.files" before parsing. A
                // files answer without "_embedded" adds a JSON null.
                embedded.add("files", files.getAsJsonObject("_embedded")?.get("files"))
                listener.onSuccess(RestClient.getBaseGsonBuilder().create().fromJson(video, VHXVideoInfo::class.java))
            }
        }
    }

    fun getLiveStatus(videoId: Long, listener: FetchListener<VHXVideoInfo.LiveStatus>) {
        fetch("videos/$videoId/live_status", listener) {
            // A missing or JSON-null status is passed as null.
            listener.onSuccess(VHXVideoInfo.LiveStatus.fromString(it.get("live_status")?.takeUnless { s -> s.isJsonNull }?.asString))
        }
    }

    private fun fetch(path: String, listener: FetchListener<*>, onJson: (JsonObject) -> Unit) {
        val request = Request.Builder().url(RestClient.baseUrl() + path).build()
        RestClient.okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = listener.onFailure(e)

            override fun onResponse(call: Call, response: Response) {
                val json = try {
                    response.use {
                        when {
                            // Checked before success so a 403 gets its own exception type.
                            it.code == 403 -> throw ForbiddenException()
                            !it.isSuccessful -> throw FetchFailedException(it.code)
                            else -> JsonParser.parseString(it.body!!.string()).asJsonObject
                        }
                    }
                } catch (e: Exception) {
                    // HTTP errors, an unreadable body and bad JSON all end here. The response is
                    // closed by use in every case.
                    return listener.onFailure(e)
                }
                // Runs outside the try, so an exception from a listener's onSuccess is not turned
                // into onFailure.
                onJson(json)
            }
        })
    }

    companion object {
        /**
         * A single client for the whole app.
         */
        private val instance = VHXClient()

        @JvmStatic
        fun getInstance(): VHXClient = instance
    }
}
