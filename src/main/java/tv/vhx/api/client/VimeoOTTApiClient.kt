package tv.vhx.api.client

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.ConcurrentHashMap
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.Product
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.purchase.PurchaseItem
import tv.vhx.api.models.video.Video
import tv.vhx.branded.BrandedManager
import tv.vhx.lists.mylist.MyListManager
import tv.vhx.tvod.PurchaseManager

/** The app's API: a product's catalogue, the user's purchases and the public settings, cached in the Room database. */
object VimeoOTTApiClient {

    /**
     * getOrPut on a ConcurrentMap keeps the first manager stored, so every caller for a product id
     * gets the same one for the life of the process.
     */
    private val myListManagers = ConcurrentHashMap<Long, MyListManager>()

    /**
     * These are getters, so each use reads the current RestClient services and database rather
     * than a value fixed at first access.
     */
    private val api get() = RestClient.apiServices
    private val database get() = VHXApplication.database

    fun product(product: Product) = ProductApiClient(product)

    val publicApi get() = PublicApiClient

    /** Forgets what was kept for the previous user: offline videos and subtitles, purchases. */
    fun clearOfflineContent() {
        // Runs on the io scheduler and is not awaited, so this returns before the rows are gone.
        // Errors are dropped.
        Completable.fromAction {
            // One transaction, so a failure part-way leaves all four tables as they were.
            database.runInTransaction {
                database.offlineVideos().deleteAll()
                database.offlineSubtitles().deleteAll()
                database.purchases().deleteAll()
                database.purchaseItems().deleteAll()
            }
        }.subscribeOn(Schedulers.io()).onErrorComplete().subscribe()
    }

    /** Every page of a list, from the first on, as one list. */
    internal fun <T> allPages(page: Int = 1, fetch: (Int) -> Single<out ItemListPage<T>>): Single<List<T>> =
        fetch(page).flatMap { current ->
            if (current.links?.next == null || current.items.isEmpty()) Single.just(current.items)
            else allPages(page + 1, fetch).map { current.items + it }
        }

    /**
     * Asks with BrandedManager.brandedProductId, not with the product of a ProductApiClient.
     */
    object PublicApiClient {
        val marketingOptInDefault: Single<RestClient.MarketingOptIn>
            get() = api.marketingOptIn(BrandedManager.brandedProductId).subscribeOn(Schedulers.io())
    }

    class ProductApiClient(val product: Product) {

        /**
         * A getter over the shared map, so the manager outlives this client and is shared by every
         * client for the same product.
         */
        val myListManager: MyListManager get() = myListManagers.getOrPut(product.id) { MyListManager() }

        fun video(videoId: Long) = VideoApiClient(videoId)

        fun collection(collectionId: Long) = CollectionApiClient(this, collectionId)

        fun collection(collection: Collection) = collection(collection.id)

        /**
         * Returns only the page the server gives first; no page number is passed.
         */
        fun searchForVideos(query: String): Single<ItemListPage<Item>> = api.videos(product.id, query).subscribeOn(Schedulers.io())

        fun searchCollections(query: String): Single<ItemListPage<Collection>> = api.collections(product.id, query).subscribeOn(Schedulers.io())
    }

    class VideoApiClient(val videoId: Long) {

        /** Where a read looks first: the cache (then the server) or the server only. */
        enum class FetchPriorityStrategy { LOCAL, REMOTE }

        /** The video from the server, kept in the cache; the cached one when the server can't be reached. */
        fun get(): Single<Video> = remote().onErrorResumeNext { error -> cached().switchIfEmpty(Single.error(error)) }

        /**
         * LOCAL emits the cached video first when there is one, then the server's. A server error
         * ends the stream after the cached emission.
         */
        fun get(strategy: FetchPriorityStrategy): Observable<Video> = when (strategy) {
            FetchPriorityStrategy.LOCAL -> Maybe.concat(cached(), remote().toMaybe()).toObservable()
            FetchPriorityStrategy.REMOTE -> remote().toObservable()
        }

        /**
         * doOnSuccess runs before the video reaches the subscriber, so the cache is updated on
         * every successful fetch.
         */
        private fun remote() = api.video(videoId).doOnSuccess { database.videos().save(it) }.subscribeOn(Schedulers.io())

        /**
         * Completes empty when the video is not cached.
         */
        private fun cached() = database.videos().get(videoId).subscribeOn(Schedulers.io())
    }

    class CollectionApiClient(val productApiClient: ProductApiClient, val collectionId: Long) {

        /** The cached collection, or the server's when there is none or [remote] asks for it. */
        fun get(remote: Boolean = false): Single<Collection> {
            // Only built here. Nothing is requested unless it is subscribed, so the cached path
            // makes no server call.
            val fetch = api.collection(collectionId).doOnSuccess { database.collections().save(it) }.subscribeOn(Schedulers.io())
            // switchIfEmpty fetches only when no row exists. A database error is passed on and
            // does not fall back to the server.
            return if (remote) fetch else database.collections().get(collectionId).subscribeOn(Schedulers.io()).switchIfEmpty(fetch)
        }

        /**
         * A single page wrapped as a Flowable that emits once.
         */
        fun items(page: Int = 1): Flowable<ItemListPage<Item>> = api.collectionItems(collectionId, page).subscribeOn(Schedulers.io()).toFlowable()

        /** The collection's videos the user has started, each with its play state. */
        fun resume(): Single<ItemListPage<Video>> = api.collectionResume(collectionId)
            .doOnSuccess { page -> page.items.forEach { video -> video.videoEmbedded?.playState?.let { video.playState = it } } }
            .subscribeOn(Schedulers.io())
    }

    /** The signed-in user's purchases (packages and rentals), kept in the cache. */
    object PurchaseApiClient {

        /** Every purchase from the server; the cache is replaced by them. */
        fun getPurchases(): Single<List<Purchase>> = allPages { api.purchases(it) }
            .doOnSuccess { purchases ->
                database.runInTransaction {
                    // Delete and save in one transaction, so purchases the server no longer lists
                    // leave the cache.
                    database.purchases().deleteAll()
                    // save aborts on a duplicate id. The exception rolls the transaction back,
                    // keeping the old rows, and fails the Single.
                    database.purchases().save(*purchases.toTypedArray())
                }
            }
            .subscribeOn(Schedulers.io())

        /** How many purchases the cache holds. */
        fun getPurchasesCount(): Single<Int> = database.purchases().count().subscribeOn(Schedulers.io())

        /**
         * Without JvmName the getter's JVM name would be getPurchasesCount, which clashes with the
         * function above.
         */
        val purchasesCount: Single<Int>
            @JvmName("purchasesCount") get() = getPurchasesCount()

        /**
         * Server only. Nothing is read from or written to the cache.
         */
        fun getPurchase(purchaseId: Long): Single<Purchase> = api.purchase(purchaseId).subscribeOn(Schedulers.io())

        /** A page of a purchase's items, kept in the cache and as the last purchase items fetched. */
        fun items(purchaseId: Long, page: Int): Single<ItemListPage<Item>> = api.purchaseItems(purchaseId, page)
            .doOnSuccess { result ->
                database.purchaseItems().saveItems(*result.items.map {
                    // Any item that is not a Video is stored with type "collection".
                    PurchaseItem(purchaseId, it.id, if (it is Video) "video" else "collection")
                }.toTypedArray())
                // A page of 1 or below starts the list over, and later pages are appended in the
                // order they arrive: page 1 with 3 items, then page 2 with 2 items, gives 5.
                PurchaseManager.lastPurchaseItemsFetch =
                    if (page <= 1) result.items else PurchaseManager.lastPurchaseItemsFetch.orEmpty() + result.items
            }
            .subscribeOn(Schedulers.io())
    }
}
