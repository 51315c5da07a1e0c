/*
 * Turns a paged list response into an ItemListPage whose items become Video, ExtraFile, Collection
 * or the class named by the requested type. Counters and links come from the top level. Items come
 * from the first array under "_embedded", or under the root when that key is absent. Nested
 * objects are parsed with a shared Gson rather than the calling context. Collections without an ID
 * get one from their links or, failing that, from a hash.
 */
package tv.vhx.api

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type
import java.util.regex.Pattern
import kotlin.math.abs
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.ListLinks
import tv.vhx.api.models.Product
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ExtraFile
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.Video

/**
 * Custom JSON deserializers for various API models
 */
abstract class CustomJsonDeserializers {

    companion object {
        /**
         * Shared by every deserializer in this class, and used for all nested objects instead of
         * the JsonDeserializationContext.
         */
        private val gson: Gson = RestClient.getBaseGsonBuilder().create()

        /**
         * Get a JSON element or 'null' if there isn't a value for the given key
         * @param key The key to find, if available
         * @return JsonElement matching the key, or null
         */
        private fun JsonObject.getOrNull(key: String): JsonElement? {
            return if (has(key)) {
                get(key)
            } else {
                null
            }
        }
    }

    /**
     * Deserializer for a list of items (item type is polymorphic)
     */
    class ItemListPageDeserializer : JsonDeserializer<ItemListPage<out Item>> {

        companion object {
            /**
             * Item classes whose list items are deserialized according to each item's "type" field
             */
            private val supportedClasses: Set<Class<out Item>> = setOf(Collection::class.java, Video::class.java, Product::class.java, Item::class.java)
        }

        override fun deserialize(jsonElement: JsonElement, type: Type, jsonDeserializationContext: JsonDeserializationContext): ItemListPage<out Item> {
            val root = jsonElement.asJsonObject
            val page = ItemListPage<Item>()

            if (root.has("count")) {
                page.count = root.get("count").asInt
            }

            if (root.has("total")) {
                page.total = root.get("total").asInt
            }

            if (root.has("_links")) {
                page.links = gson.fromJson(root.get("_links"), ListLinks::class.java)
            }

            // page.count only sizes the list up front; how many items are added depends on the
            // embedded array alone.
            val items = ArrayList<Item>(page.count)
            // Falling back to the root lets responses with and without an "_embedded" wrapper be
            // read the same way.
            val embedded = root.getOrNull("_embedded")?.asJsonObject ?: root
            // A match such as "collections/42/" keeps its trailing character, so only its digits
            // are read.
            val pattern = Pattern.compile("collections/[0-9]+(/|/?|.)")

            // Non-array entries are skipped, and the break below ends the loop after the first
            // array, so any further arrays are ignored.
            for ((_, collections) in embedded.entrySet()) {
                if (!collections.isJsonArray) continue

                for (model in collections.asJsonArray) {
                    val itemObject = model.asJsonObject
                    // Keeps only the text inside the angle brackets:
                    // "tv.vhx.api.models.ItemListPage<tv.vhx.api.models.video.Video>" becomes
                    // "tv.vhx.api.models.video.Video".
                    val className = type.toString().replace("[^<]*<([^>]+)>".toRegex(), "$1")
                    val isSupportedType = supportedClasses.map { it.name }.contains(className)

                    if (isSupportedType) {
                        // The requested class only gates this branch; the item's own "type" picks
                        // the model, and any other value, or none, builds a Collection.
                        val item = when(itemObject.getOrNull("type")?.asString) {
                                       "video" -> gson.fromJson(itemObject, Video::class.java)
                                       "file" -> gson.fromJson(itemObject, ExtraFile::class.java)
                                       else -> {
                                           val collection = gson.fromJson(itemObject, Collection::class.java)
                                           // An ID of 0 means the JSON carried none; the self link
                                           // is tried before the items link, and empty hrefs are
                                           // passed over.
                                           if (collection.id == 0L) {
                                               // The ID is not set, so parse it from the URL
                                               val url =
                                                   collection.links.self?.href?.let { if (it.isNotEmpty()) it else null }
                                                       ?: collection.links.items?.href?.let { if (it.isNotEmpty()) it else null }

                                               val matcher = pattern.matcher(url ?: "")
                                               // For ".../collections/42/items" the match is
                                               // "collections/42/", giving 42; without a match the
                                               // ID is the negated absolute hash of the URL or the
                                               // collection, so zero or negative.
                                               collection.id = if (matcher.find()) {
                                                   matcher.group()
                                                       .filter { it.isDigit() }
                                                       .toLong()
                                               } else {
                                                   (-abs(url?.hashCode() ?: collection.hashCode())).toLong()
                                               }
                                           }

                                           collection
                                       }
                                   }
                        items.add(item)
                    } else {
                        // Other types are loaded by name and cast to Item; a missing class or
                        // failed cast is printed and only that item is dropped.
                        try {
                            val itemClass = Class.forName(className)
                            val item = gson.fromJson(itemObject, itemClass) as Item
                            items.add(item)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                break
            }

            page.items = items

            return page
        }
    }

}
