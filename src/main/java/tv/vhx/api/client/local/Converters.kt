/*
 * Lets Room keep a collection's tags list in a single text column as JSON, written and read back
 * with Gson. Null stays null in both directions.
 */
package tv.vhx.api.client.local

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import tv.vhx.api.models.video.Metadata

/** Type converters for the columns no model converter covers. */
class Converters {
    private val gson = Gson()
    /**
     * Gson needs this token to rebuild CanonicalCollection elements rather than plain maps.
     */
    private val tagsType = object : TypeToken<List<Metadata.CanonicalCollection>>() {}.type

    @TypeConverter
    fun tagsToJson(tags: List<Metadata.CanonicalCollection>?): String? = tags?.let { gson.toJson(it) }

    @TypeConverter
    fun jsonToTags(json: String?): List<Metadata.CanonicalCollection>? = json?.let { gson.fromJson(it, tagsType) }
}
