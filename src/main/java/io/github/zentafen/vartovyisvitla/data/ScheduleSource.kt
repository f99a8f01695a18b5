package io.github.zentafen.vartovyisvitla.data

import io.github.zentafen.vartovyisvitla.Journal
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

private const val REPO = "example-user/outage-data-ua"
private const val TAG = "Source"
/**
 * GitHub's API rejects requests that have no User-Agent header.
 */
private const val USER_AGENT = "VartovyiSvitla (personal outage schedule viewer)"

/** Where the schedule data comes from. */
class ScheduleSource(private val http: OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()) {

    /**
     * Fetches the region's schedule through the GitHub Contents API, revalidating
     * with [etag] when one is given. If the API fails or cannot be reached, the raw
     * copy is fetched instead.
     */
    @Throws(IOException::class)
    fun fetch(regionId: String, etag: String = ""): Fetched {
        val path = "data/$regionId.json"
        // The raw Accept media type makes the Contents API return the file body itself rather than
        // JSON with base64 content.
        val byApi = Request.Builder()
            .url("https://api.github.com/repos/$REPO/contents/$path")
            .header("Accept", "application/vnd.github.raw+json")
            .header("User-Agent", USER_AGENT)
        // With a stored ETag, a 304 answer means the saved copy is still current and comes back as
        // NotModified, with no body.
        if (etag.isNotEmpty()) byApi.header("If-None-Match", etag)
        try {
            http.newCall(byApi.build()).execute().use { r ->
                if (r.code == 304) return Fetched.NotModified
                // The ETag may be missing, and then it is stored as empty, so the next fetch sends
                // no If-None-Match.
                if (r.isSuccessful) return Fetched.Fresh(r.body.string(), r.header("ETag") ?: "", "api")
                // Any other status falls through to the raw copy. The remaining rate limit is
                // logged to tell limit exhaustion apart from other failures.
                Journal.warn(TAG, "$regionId: API answered HTTP ${r.code}, limit left ${r.header("X-RateLimit-Remaining")}")
            }
        } catch (e: IOException) {
            // API network errors are swallowed so the raw fallback still runs. Only errors from
            // the raw request reach the caller.
            Journal.warn(TAG, "$regionId: API cannot be reached: $e")
        }

        val direct = Request.Builder()
            .url("https://raw.githubusercontent.com/$REPO/main/$path")
            .header("User-Agent", USER_AGENT).build()
        // The raw request cannot revalidate, so it never yields NotModified. Any non-2xx status
        // throws.
        http.newCall(direct).execute().use { r ->
            if (!r.isSuccessful) throw IOException("HTTP ${r.code} from the raw copy")
            // The raw copy is returned without an ETag.
            return Fetched.Fresh(r.body.string(), "", "raw")
        }
    }
}
