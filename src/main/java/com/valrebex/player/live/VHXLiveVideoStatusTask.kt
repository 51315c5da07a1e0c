package com.valrebex.player.live

import com.valrebex.player.vhx.FetchFailedException
import com.valrebex.player.vhx.FetchListener
import com.valrebex.player.vhx.VHXClient
import com.valrebex.player.vhx.model.VHXVideoInfo
import java.util.concurrent.TimeoutException

private const val CHECK_INTERVAL = 4000L
private const val DISCONNECT_RETRY_TIMEOUT = 120000L
private const val TIMEOUT_EXCEPTION_MESSAGE = "Live stream was in disconnected status for too long"

/**
 * Keeps track of the live video status by executing a Java Thread with a given interval CHECK_INTERVAL and executing observerCallback
 * with the result.
 * @param videoInfo The VHXVideoInfo to get the status from
 * @param observerCallback The observer callback executed in a background thread. It is called with a sealed class Result:
 * Success holds the refreshed VHXVideoInfo, Failure holds a Throwable.
 */
class VHXLiveVideoStatusTask(
    private val videoInfo: VHXVideoInfo,
    val observerCallback: (result: Result) -> Unit
) {

    /**
     * Zero means no disconnect is being timed; any non-disconnected status resets it.
     */
    private var firstDisconnect: Long = 0

    sealed class Result {
        class Success(val vhxVideoInfo: VHXVideoInfo) : Result()
        class Failure(val throwable: Throwable?) : Result()
    }

    @Volatile
    var isCanceled: Boolean = false
        private set

    /**
     * Requests the live status from the VHX backend.
     * This keeps repeating until the isCanceled is true
     */
    private fun request() {
        // The loop is recursive: each retry sleeps CHECK_INTERVAL, which is 4000 ms, and calls
        // request again, so every tick sees the cancel flag.
        synchronized(this) {
            if (!isCanceled) {
                VHXClient.getInstance()
                    .getLiveStatus(videoInfo.vhxId, object : FetchListener<VHXVideoInfo.LiveStatus> {
                        override fun onSuccess(liveStatus: VHXVideoInfo.LiveStatus) {
                            when (liveStatus) {
                                VHXVideoInfo.LiveStatus.STARTED,
                                VHXVideoInfo.LiveStatus.ENDED -> {
                                    // Done polling; the refresh resumes it if needed
                                    firstDisconnect = 0
                                    refreshVideoInfo()
                                }
                                VHXVideoInfo.LiveStatus.DISCONNECTED -> {
                                    // The timer starts at the first DISCONNECTED status, so
                                    // failure comes only after more than 120000 ms, about 30
                                    // ticks, of continuous disconnection.
                                    if (reachedDisconnectTimeout()) {
                                        observerCallback.invoke(Result.Failure(TimeoutException(TIMEOUT_EXCEPTION_MESSAGE)))

                                        isCanceled = true

                                        return
                                    }

                                    // Wait before retrying
                                    Thread.sleep(CHECK_INTERVAL)

                                    request()
                                }
                                else -> {
                                    // Reset the retry timeout count
                                    firstDisconnect = 0

                                    // Wait before retrying
                                    Thread.sleep(CHECK_INTERVAL)

                                    request()
                                }
                            }
                        }

                        override fun onFailure(throwable: Throwable) {
                            // 404 and 406 are taken as final and end polling with no retry; every
                            // other failure retries after the interval.
                            if (throwable is FetchFailedException && setOf(404, 406).contains(throwable.statusCode)) {
                                // Done
                                observerCallback.invoke(Result.Failure(throwable))
                            } else {
                                // Wait before retrying
                                Thread.sleep(CHECK_INTERVAL)

                                request()
                            }
                        }
                    })
            }
        }
    }

    /**
     * Requests the full VHXVideoInfo from the VHX backend.
     * This method is called when the live status request is terminated.
     */
    private fun refreshVideoInfo() {
        VHXClient.getInstance().loadVHXVideoInfo(
            videoInfo.vhxId,
            object : FetchListener<VHXVideoInfo> {
                override fun onSuccess(videoInfo: VHXVideoInfo) {
                    // The full info may disagree with the status poll, so it is checked again
                    // before being reported.
                    when (videoInfo.liveStatus) {
                        VHXVideoInfo.LiveStatus.STARTED,
                        VHXVideoInfo.LiveStatus.ENDED -> {
                            // Reset the retry timeout count
                            firstDisconnect = 0
                            observerCallback.invoke(Result.Success(videoInfo))
                            return
                        }
                        VHXVideoInfo.LiveStatus.DISCONNECTED -> {
                            if (reachedDisconnectTimeout()) {
                                observerCallback.invoke(Result.Failure(TimeoutException(TIMEOUT_EXCEPTION_MESSAGE)))

                                isCanceled = true

                                return
                            }
                            // Wait before retrying
                            Thread.sleep(CHECK_INTERVAL)

                            // Going back to request resumes status polling.
                            request()

                            return
                        }
                        else -> {
                            // Reset the retry timeout count
                            firstDisconnect = 0

                            // Wait before retrying
                            Thread.sleep(CHECK_INTERVAL)

                            request()

                            return
                        }
                    }
                }

                override fun onFailure(e: Throwable) {
                    // A transient failure retries only this info fetch, not the status poll.
                    if (e is FetchFailedException && setOf(404, 406).contains(e.statusCode)) {
                        // Done
                        observerCallback.invoke(Result.Failure(e))
                    } else {
                        // Wait before retrying
                        Thread.sleep(CHECK_INTERVAL)

                        // This retry repeats until a success, a 404 or 406, or the task is
                        // canceled.
                        if (!isCanceled) refreshVideoInfo()
                    }
                }
            }
        )
    }

    private fun reachedDisconnectTimeout(): Boolean {
        // The first call starts the window, so a single disconnect never times out at once.
        if (firstDisconnect == 0L) {
            firstDisconnect = System.currentTimeMillis()
        }

        return System.currentTimeMillis() - firstDisconnect > DISCONNECT_RETRY_TIMEOUT
    }

    /**
     * Sets the internal isCanceled property to true stopping the checking interval.
     */
    fun stop() {
        // Taken on the task, like request's check, so a tick in progress finishes first.
        synchronized(this) {
            isCanceled = true
        }
    }

    /**
     * Starts the Thread
     */
    fun start() {
        taskThread.start()
    }

    /**
     * The thread is created with the task object, so start can be called only once per task.
     */
    private val taskThread = Thread { request() }
}
