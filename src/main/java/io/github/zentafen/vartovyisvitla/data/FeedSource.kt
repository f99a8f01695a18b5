/*
 * Wraps one OkHttp client for blocking text downloads, built with a 15-second connect timeout and
 * a 20-second read timeout unless a client is passed in. Both methods send the same User-Agent
 * header and run the call synchronously on the calling thread. Each turns a status outside 200–299
 * into an IOException that carries the code.
 */
package io.github.zentafen.vartovyisvitla.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Fetches text over HTTP, failing with [IOException] on a non-successful response.
 */
class FeedSource(
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build(),
) {
    @Throws(IOException::class)
    fun get(address: String): String {
        val request = Request.Builder()
            .url(address)
            .header("User-Agent", "VartovyiSvitla (personal outage schedule viewer)")
            .build()
        // use closes the response even when the status check throws.
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} from $address")
            return response.body.string()
        }
    }

    /**
     * Fetches one page of a channel's public preview at t.me/s/{channel}, optionally paged
     * by [before].
     */
    fun page(channel: String, before: Long? = null): String {
        val request = Request.Builder()
            .url("https://t.me/s/$channel" + (if (before != null) "?before=$before" else ""))
            .header("User-Agent", "VartovyiSvitla (personal outage schedule viewer)")
            .build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} from t.me/s/$channel")
            return response.body.string()
        }
    }
}
