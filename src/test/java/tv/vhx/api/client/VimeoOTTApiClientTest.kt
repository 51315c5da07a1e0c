/*
 * Reads the brand's catalogue through VimeoOTTApiClient from the local server: a collection, paged
 * items, a single video and searches. It then stops the server to show what the cache can still
 * answer. get(true) goes to the server and fails once the server is down. collection(series).get()
 * and the LOCAL video fetch still return what was stored earlier.
 */
package tv.vhx.api.client

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.api.client.VimeoOTTApiClient.VideoApiClient.FetchPriorityStrategy
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.video.Video
import tv.vhx.branded.BrandedManager
import tv.vhx.branded.brandedProductApiClient
import tv.vhx.startApiServer

@RunWith(RobolectricTestRunner::class)
class VimeoOTTApiClientTest {

    @Test
    fun readsTheBrandsCatalogueAndKeepsItInTheCache() {
        val server = startApiServer()
        val client = VimeoOTTApiClient.brandedProductApiClient
        // Creating the client has loaded the brand's product, whose id the server gives as 1.
        assertEquals(1L, BrandedManager.getBrandedProduct().id)

        // get(true) reaches the server; after shutdown the same call fails, as the last assertion
        // shows.
        val series = client.collection(10).get(true).blockingGet()
        assertEquals("Harbour Tales", series.name)
        assertEquals(CollectionType.SERIES, series.type)
        assertEquals(106L, series.embedded?.trailer?.id)

        // "New Releases" holds all 8 videos, newest first, 5 to a page.
        val newReleases = client.collection(14)
        // items() gives the first page: total counts all 8 videos, while items holds only 5 of
        // them.
        val first = newReleases.items().blockingFirst()
        assertEquals(8, first.total)
        assertEquals(listOf(107L, 103L, 108L, 105L, 102L), first.items.map { it.id })
        assertNotNull(first.links?.next)
        // Page 2 holds the remaining 3, so the two pages together make 5 + 3 = 8.
        assertEquals(listOf(101L, 106L, 104L), newReleases.items(2).blockingFirst().items.map { it.id })

        assertEquals("Pilot", (client.video(101).get().blockingGet()).title)
        assertEquals(listOf("The Harbour", "Harbour Tales Trailer"), client.searchForVideos("harbour").blockingGet().items.map { (it as Video).title })
        assertEquals(listOf("Season 1", "Season 2"), client.searchCollections("season").blockingGet().items.map(Collection::name))

        // Without the server, local reads still answer from the cache; remote ones fail.
        server.shutdown()
        // The collection is looked up from the object read earlier, and the answer comes from the
        // cache while the server is down.
        assertEquals("Harbour Tales", client.collection(series).get().blockingGet().name)
        // Any error is replaced by an empty end, so toList keeps only what was emitted before it,
        // here the cached video.
        assertEquals(listOf("Pilot"), client.video(101).get(FetchPriorityStrategy.LOCAL).onErrorResumeNext(io.reactivex.Observable.empty())
            .toList().blockingGet().map { it.title })
        // Success maps to false and an error to true, so true means the server read failed.
        assertTrue(client.collection(10).get(true).map { false }.onErrorReturnItem(true).blockingGet())
    }
}
