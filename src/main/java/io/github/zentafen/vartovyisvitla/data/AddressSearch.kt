/*
 * Looks up streets by a search term, and then the buildings of one street, from the address site's
 * JSON endpoints. Both public suspend functions switch to the IO dispatcher and call the blocking
 * get helper, which shares one OkHttp client. They parse the reply as a JSON array and drop any
 * item whose shape does not fit. houses queries by a street's id, so callers pass it an
 * AddressStreet returned by streets.
 */
package io.github.zentafen.vartovyisvitla.data

import io.github.zentafen.vartovyisvitla.Journal
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import java.io.IOException
import java.util.concurrent.TimeUnit

object AddressSearch {

    private const val TAG   = "Address"
    private val http        = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
    private val json        = Json { ignoreUnknownKeys = true }
    private val userAgent =
        "VartovyiSvitla/1.0.0-release (Android app; a queue looked up by address)"

    /** Streets matching [term]. */
    suspend fun streets(term: String): List<AddressStreet> = withContext(Dispatchers.IO) {
        // jsonArray throws IllegalArgumentException when the top-level reply is not an array.
        val array = json.parseToJsonElement(get("/street-search-street", "term" to term)).jsonArray
        val list  = array.mapNotNull { item ->
            val obj = item as? JsonObject ?: return@mapNotNull null
            // An item with a missing, null or non-primitive id or text is skipped instead of
            // failing the whole list.
            val id  = (obj["id"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
            val txt = (obj["text"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
            AddressStreet(id, txt)
        }
        Journal.debug(TAG, "streets of '$term': ${list.size}")
        list
    }

    /** Every building of [street]; each one maps to one queue, or several. */
    suspend fun houses(street: AddressStreet): List<AddressHouse> = withContext(Dispatchers.IO) {
        val array = json.parseToJsonElement(get("/street-search-building", "id" to street.id)).jsonArray
        val list  = array.mapNotNull { item ->
            val obj    = item as? JsonObject ?: return@mapNotNull null
            // A missing text becomes an empty number, and the check below then drops the row.
            val number = obj["text"]?.jsonPrimitive?.contentOrNull?.trim() ?: ""
            val queues = (obj["subqueues"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }
                ?: emptyList()
            val single = (obj["subqueue"] as? JsonPrimitive)?.contentOrNull
            // Merges both queue fields, trimmed, without blanks and duplicates, keeping first-seen
            // order; subqueues ["1.1", " 2.1"] plus subqueue "1.1" gives ["1.1", "2.1"].
            val all    = (queues + listOfNotNull(single)).map { it.trim() }.filter { it.isNotEmpty() }.distinct()
            // a queue-less row starting with "Натисніть" is a prompt, not a building
            if (number.isEmpty() || (all.isEmpty() && number.startsWith("Натисніть"))) return@mapNotNull null
            AddressHouse(number, all)
        }
        Journal.debug(TAG, "houses of ${street.name}: ${list.size}")
        list
    }

    /**
     * Runs the call synchronously, so it must stay inside the withContext(Dispatchers.IO) blocks
     * of its callers; addQueryParameter encodes each value.
     */
    private fun get(path: String, vararg query: Pair<String, String>): String {
        val url = (ADDRESS_SITE + path).toHttpUrl().newBuilder().apply {
            query.forEach { (k, v) -> addQueryParameter(k, v) }
        }.build()
        val req = Request.Builder().url(url)
            .header("User-Agent", userAgent).header("Accept", "application/json").build()
        // use closes the response on every path; a non-2xx status becomes an IOException naming
        // the code and path.
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code} from $path")
            return resp.body.string()
        }
    }
}
