package tv.vhx.search

import android.content.Context
import org.json.JSONArray

/** The last searches, most recent first, kept in the app's preferences. */
object RecentSearch {

    const val MAX_RECENT_SEARCHES = 10
    private const val PREFERENCES = "recent_searches"
    private const val KEY = "queries"

    fun getRecentSearches(context: Context): List<String> {
        // Nothing stored yet: no recent searches.
        val json = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY, null) ?: return emptyList()
        val array = JSONArray(json)
        return (0 until array.length()).map { array.getString(it) }
    }

    /** Puts the query first; true when it was not among the recent searches yet. */
    fun addRecentSearch(context: Context, query: String): Boolean {
        // Trimmed, so " news" and "news" are one entry; a blank query is never stored.
        val query = query.trim()
        if (query.isEmpty()) return false
        val searches = getRecentSearches(context)
        val isNew = query !in searches
        // E.g. [b, a, c] plus a gives [a, b, c]; an 11th distinct query drops the oldest.
        save(context, (listOf(query) + (searches - query)).take(MAX_RECENT_SEARCHES))
        return isNew
    }

    fun removeRecentSearch(context: Context, query: String) = save(context, getRecentSearches(context) - query)

    private fun save(context: Context, searches: List<String>) {
        // apply updates the in-memory preferences at once and writes to disk later.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(KEY, JSONArray(searches).toString())
            .apply()
    }
}
