package tv.vhx.lists.mylist

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.util.Collections
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.Video

/**
 * The signed-in user's My List (the server's watchlist) and what this app knows is on it. The server
 * refuses it (403) to a user without a subscription.
 */
class MyListManager {

    /** "video/12" or "collection/3" for each item on the list. */
    private val keys: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    /** Each item put on or taken off the list through this app, once the server has it. */
    val changes: Subject<Item> = PublishSubject.create<Item>().toSerialized()

    /**
     * A Video is "videos"; every other item is "collections".
     */
    private fun Item.type() = if (this is Video) "videos" else "collections"

    /**
     * A Video with id 12 gives "video/12", so a video and a collection with the same id stay
     * distinct.
     */
    private fun Item.key() = type().removeSuffix("s") + "/" + id

    /** The list from the server, every page; it replaces what was known. */
    fun refreshMyList(): Single<List<Item>> = VimeoOTTApiClient.allPages { RestClient.apiServices.watchlist(it) }
        .doOnSuccess { items ->
            synchronized(keys) {
                // Cleared and refilled under the set's own lock, so isOnMyList never sees a
                // half-filled set.
                keys.clear()
                items.mapTo(keys) { it.key() }
            }
        }
        .subscribeOn(Schedulers.io())

    /**
     * Null is never on the list.
     */
    fun isOnMyList(item: Item?): Boolean = item != null && item.key() in keys

    /** Puts the item on the list; [parentId] and [screen] say where the user did it. */
    fun addToWatchlist(item: Item, parentId: Long?, screen: Screen): Completable =
        RestClient.apiServices.addToWatchlist(item.type(), item.id)
            .doOnComplete { keys += item.key(); changes.onNext(item) }
            .subscribeOn(Schedulers.io())

    fun removeFromWatchlist(item: Item, parentId: Long?, screen: Screen): Completable =
        RestClient.apiServices.removeFromWatchlist(item.type(), item.id)
            .doOnComplete { keys -= item.key(); changes.onNext(item) }
            .subscribeOn(Schedulers.io())
}
