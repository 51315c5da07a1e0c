/*
 * Checks how the Gson built by RestClient.getBaseGsonBuilder parses a page of items of mixed
 * types. The parse helper requests ItemListPage<Item> through a parameterized TypeToken. Each
 * item's type field decides which subclass comes back: video, file or series collection. A
 * collection may lack an id, in which case it gets one from its items link or, failing that, a
 * negative one.
 */
package tv.vhx.api

import com.google.gson.reflect.TypeToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.collection.ExtraFile
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.Video

@RunWith(RobolectricTestRunner::class)
class CustomJsonDeserializersTest {

    // The type as an API interface's return type gives it: ItemListPage<Item>, without wildcard.
    private fun parse(json: String): ItemListPage<Item> = RestClient.getBaseGsonBuilder().create()
        .fromJson(json, TypeToken.getParameterized(ItemListPage::class.java, Item::class.java).type)

    @Test
    fun readsAPageOfMixedItems() {
        // The page holds one item of each kind. The series has no id field, only a link to its
        // items.
        val page = parse("""{"count": 3, "total": 9, "_links": {"next": {"href": "http://127.0.0.1/items?page=2"}},
            "_embedded": {"items": [
              {"type": "video", "id": 5, "title": "Pilot", "is_free": true, "duration": {"seconds": 125},
               "created_at": "2020-05-01T10:00:00Z"},
              {"type": "file", "id": 6, "name": "Script", "format": "pdf"},
              {"type": "series", "name": "Show", "_links": {"items": {"href": "http://127.0.0.1/collections/42/items"}}}
            ]}}""")

        assertEquals(3, page.count)
        assertEquals(9, page.total)
        // The nested _links.next.href field is read into links.next.href.
        assertEquals("http://127.0.0.1/items?page=2", page.links?.next?.href)
        val video = page.items[0] as Video
        assertEquals(5L, video.id)
        assertTrue(video.isFree)
        // duration is a JSON object, and its seconds field is what the video keeps.
        assertEquals(125L, video.duration.seconds)
        assertEquals("pdf", (page.items[1] as ExtraFile).format)
        val collection = page.items[2] as Collection
        // The series takes its id from its items URL: /collections/42/items gives 42.
        assertEquals(42L, collection.id)
        assertEquals(CollectionType.SERIES, collection.type)
    }

    @Test
    fun aCollectionWithoutIdOrUrlGetsANegativeIdFromItself() {
        // Items listed under a collections key, rather than under _embedded.items, also end up in
        // items.
        val page = parse("""{"collections": [{"type": "category", "name": "Drama"}]}""")
        // With neither an id nor a link, the collection gets an id computed from itself, and that
        // id is negative.
        assertTrue(page.items.single().id < 0)
    }
}
