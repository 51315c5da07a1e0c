package tv.vhx.api

import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import tv.vhx.api.models.ItemListPage

/** The API client's shared setup. */
object RestClient {

    /** Gson as the API's JSON needs it: ISO dates and polymorphic item pages. */
    @JvmStatic
    fun getBaseGsonBuilder(): GsonBuilder = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
        .setDateFormat("yyyy-MM-dd'T'HH:mm:ssX")
        .registerTypeHierarchyAdapter(ItemListPage::class.java, CustomJsonDeserializers.ItemListPageDeserializer())
}
