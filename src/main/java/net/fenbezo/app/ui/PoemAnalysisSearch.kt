/*
 * Builds a web-search URL that looks up commentary on a poem. resolveUrl first probes Google with
 * tight timeouts on the IO dispatcher, then passes the result to buildUrl, which picks Google or
 * Baidu. Any probe failure falls back to Baidu.
 */
package net.fenbezo.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit

object PoemAnalysisSearch {
    /**
     * Short timeouts keep the probe from delaying the search, and the call timeout caps the whole
     * request at 1.8 seconds.
     */
    private val probeClient = OkHttpClient.Builder()
        .connectTimeout(1_200, TimeUnit.MILLISECONDS)
        .readTimeout(1_200, TimeUnit.MILLISECONDS)
        .callTimeout(1_800, TimeUnit.MILLISECONDS)
        .followRedirects(false)
        .build()

    /**
     * The blocking probe runs on the IO dispatcher.
     */
    suspend fun resolveUrl(title: String, poemText: String): String = withContext(Dispatchers.IO) {
        buildUrl(title, poemText, googleReachable())
    }

    internal fun buildUrl(title: String, poemText: String, useGoogle: Boolean): String {
        val query = listOf(title.trim(), poemText.trim(), "赏析")
            .filter { it.isNotBlank() }
            .joinToString(" ")
        // URLEncoder turns spaces into "+", and swapping them for %20 keeps spaces encoded. A
        // literal "+" is already %2B, so it is unaffected.
        val encoded = URLEncoder
            .encode(query, StandardCharsets.UTF_8.name())
            .replace("+", "%20")
        return if (useGoogle) {
            "https://www.google.com/search?q=$encoded"
        } else {
            "https://www.baidu.com/s?wd=$encoded"
        }
    }

    // Quick probe to decide whether Google is usable; any failure counts as unreachable.
    private fun googleReachable(): Boolean {
        return runCatching {
            val request = Request.Builder()
                .url("https://www.google.com/generate_204")
                .get()
                .build()
            // Redirects are not followed, so a 3xx answer still counts as reachable; use closes
            // the response.
            probeClient.newCall(request).execute().use { response ->
                response.code in 200..399
            }
        }.getOrDefault(false)
    }
}
