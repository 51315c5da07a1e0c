/*
 * Loads one video's playable info and the videos after it in its collection, and hands both to the
 * player screen. loadVideo runs from init and can be called again. Each call drops the previous
 * call's work, then starts two independent requests. The first is the player-core fetch, falling
 * back to a plain REST read when forbidden; its result goes into a BehaviorSubject, so a
 * subscriber that joins late still gets the latest info. The second reads the collection's first
 * page, trims it to what follows the current video, and posts it to LiveData. Both results land on
 * the main thread.
 */
package tv.vhx.tv.player

import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.valrebex.player.vhx.FetchFailedException
import com.valrebex.player.vhx.FetchListener
import com.valrebex.player.vhx.ForbiddenException
import com.valrebex.player.vhx.VHXClient
import com.valrebex.player.vhx.model.VHXVideoInfo
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import okhttp3.Request
import tv.vhx.api.RestClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.video.Video
import tv.vhx.extension.addToContainer

/**
 * The TV player's data: the video to play ([videoInfoObservable] gives each one loaded) and the
 * videos that follow it in its collection (up next).
 */
class TvPlaybackViewModel(videoId: Long, collectionId: Long?) : ViewModel() {

    /** Reads the video and collection ids from TvPlaybackFragment's arguments. */
    class Factory(private val arguments: Bundle?) : ViewModelProvider.Factory {
        /**
         * A missing bundle gives video id 0. The collection id stays null unless its key is
         * present, because getLong would otherwise return 0 for a missing key.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T = modelClass.cast(
            TvPlaybackViewModel(
                arguments?.getLong(TvPlaybackFragment.VIDEO_ID_EXTRA) ?: 0,
                arguments?.takeIf { it.containsKey(TvPlaybackFragment.COLLECTION_ID_EXTRA) }
                    ?.getLong(TvPlaybackFragment.COLLECTION_ID_EXTRA)
            )
        )!!
    }

    /**
     * These ids are set as soon as loadVideo starts, so they name the requested video even while
     * its info is still loading.
     */
    var currentVideoId: Long = videoId
        private set
    var currentCollectionId: Long? = collectionId
        private set
    /**
     * Written only when a fetch succeeds and never reset, so during a later load it still holds
     * the previous video's info.
     */
    var currentVideoInfo: VHXVideoInfo? = null
        private set

    private val videoInfoSubject = BehaviorSubject.create<VHXVideoInfo>()
    val videoInfoObservable: Observable<VHXVideoInfo> get() = videoInfoSubject

    private val upNextVideos = MutableLiveData<List<Video>>()
    private val disposables = CompositeDisposable()

    /**
     * False until the up-next request finishes, and also after it fails, because a failure is
     * turned into an empty list.
     */
    val hasUpNext: Boolean get() = !upNextVideos.value.isNullOrEmpty()

    init {
        loadVideo(videoId, collectionId)
    }

    fun getUpNextVideosLiveData(): LiveData<List<Video>> = upNextVideos

    /** Loads a video and what follows it in [collectionId]; a video the user may not watch comes without its files. */
    fun loadVideo(videoId: Long, collectionId: Long?) {
        currentVideoId = videoId
        currentCollectionId = collectionId
        // clear() cancels the previous video's requests, so a late reply for the old video can't
        // overwrite the new one. The container stays usable for the subscriptions added below.
        disposables.clear()
        fetchVideoInfo(videoId)
            .onErrorResumeNext { error -> if (error is ForbiddenException) fetchVideoWithoutFiles(videoId) else Single.error(error) }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ info ->
                currentVideoInfo = info
                videoInfoSubject.onNext(info)
            }, { videoInfoSubject.onError(it) })
            .addToContainer(disposables)
        // Without a collection there is nothing to follow, so up next is an empty list.
        val upNext = collectionId?.let { id ->
            val collection = Collection().also { it.id = id }
            RestClient.apiServices.collectionItems(id, 1).map { page ->
                val videos = page.items.filterIsInstance<Video>()
                // Keeps what comes after the current video on page 1. For example, ids [5, 7, 9]
                // with videoId 7 give index 1, drop 2, leaving [9]. If the video isn't on the
                // page, index -1 drops nothing and the filter removes nothing.
                videos.drop(videos.indexOfFirst { it.id == videoId } + 1).filter { it.id != videoId }
            }.doOnSuccess { videos -> videos.forEach { it.upNextCollection = collection } }
        } ?: Single.just(emptyList())
        // Any error becomes an empty list, so up next fails silently and the row is just empty.
        upNext.subscribeOn(Schedulers.io())
            .onErrorReturnItem(emptyList())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { videos -> upNextVideos.value = videos }
            .addToContainer(disposables)
    }

    override fun onCleared() {
        disposables.clear()
    }

    /**
     * Wraps the player core's callback API in a Single. Disposing the Single doesn't cancel the
     * underlying load.
     */
    private fun fetchVideoInfo(videoId: Long): Single<VHXVideoInfo> = Single.create { emitter ->
        VHXClient.getInstance().loadVHXVideoInfo(videoId, object : FetchListener<VHXVideoInfo> {
            override fun onSuccess(result: VHXVideoInfo) = emitter.onSuccess(result)
            override fun onFailure(throwable: Throwable) {
                // tryOnError only delivers while the Single is still subscribed. After a dispose
                // it returns false instead of sending the error to the global RxJava error
                // handler.
                emitter.tryOnError(throwable)
            }
        })
    }

    /**
     * Fallback for a forbidden video. It makes a blocking OkHttp GET on the io scheduler. `use`
     * closes the response, and the body is parsed with the app's Gson setup into the same info
     * type, without playable files.
     */
    private fun fetchVideoWithoutFiles(videoId: Long): Single<VHXVideoInfo> = Single.fromCallable {
        RestClient.okHttpClient.newCall(Request.Builder().url(RestClient.baseUrl() + "videos/$videoId").build()).execute().use {
            // A non-2xx reply fails the Single with the HTTP status code.
            if (!it.isSuccessful) throw FetchFailedException(it.code)
            RestClient.getBaseGsonBuilder().create().fromJson(it.body!!.charStream(), VHXVideoInfo::class.java)
        }
    }.subscribeOn(Schedulers.io())
}
