package tv.vhx.util.download.manager

import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.DownloadStatus

/** What is kept offline: the downloads in table offline_videos. */
class OfflineContentApi {

    /** True when the video's download has completed, so it can open without a connection. */
    fun hasCompleted(videoId: Long): Single<Boolean> = Single.fromCallable {
        // An unknown id gives false. The status must equal the COMPLETED constant's name exactly.
        VHXApplication.database.query("SELECT status FROM offline_videos WHERE id = ?", arrayOf<Any>(videoId)).use { cursor ->
            cursor.moveToFirst() && cursor.getString(0) == DownloadStatus.COMPLETED.name
        }
    }.subscribeOn(Schedulers.io())
}

val offlineContentApi = OfflineContentApi()
