/*
 * Fetches a Facebook page with a blocking OkHttp call, pulls HD and SD video URLs out of its HTML
 * with regexes, and passes them, or any exception, to MainActivity's display methods on the main
 * thread.
 */
package com.belnetro.youtsana

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

internal suspend fun MainActivity.fetchFacebookVideo(fbUrl: String) {
    try {
        val request = Request.Builder()
            .url(fbUrl)
            .addHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/115.0.0.0 Safari/537.36")
            .addHeader("Accept-Language", "en-US,en;q=0.9")
            .build()
        val response = httpClient.newCall(request).execute()
        // A missing body becomes an empty string, so no regex matches and both URLs stay null.
        val html = response.body?.string().orEmpty()
        
        val hdRegex = """"playable_url_quality_hd":"([^"]+)"""".toRegex()
        val sdRegex = """"playable_url":"([^"]+)"""".toRegex()
        
        var hdUrl = hdRegex.find(html)?.groupValues?.get(1)?.replace("\\/", "/")
        var sdUrl = sdRegex.find(html)?.groupValues?.get(1)?.replace("\\/", "/")
        
        // Fall back to the hd_src / sd_src keys when the playable_url keys are missing
        if (hdUrl == null) {
            hdUrl = """hd_src:"([^"]+)"""".toRegex().find(html)?.groupValues?.get(1)?.replace("\\/", "/")
        }
        if (sdUrl == null) {
            sdUrl = """sd_src:"([^"]+)"""".toRegex().find(html)?.groupValues?.get(1)?.replace("\\/", "/")
        }
        
        // Either URL may still be null here and is passed on as is.
        withContext(Dispatchers.Main) {
            showFacebookVideo(hdUrl, sdUrl)
        }
    } catch (e: Exception) {
        // Failures from execute() or reading the body land here and are shown on the main thread.
        withContext(Dispatchers.Main) {
            showFacebookError(e)
        }
    }
}
