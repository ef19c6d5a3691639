/*
 * Asks the tikwm web API about a TikTok link on the IO dispatcher and reports the outcome to the
 * activity on the main thread. Code 0 passes the title, cover, play, music and an optional images
 * array to showTikTokVideo. Any other code calls showTikTokError, and any thrown exception goes to
 * showTikTokException.
 */
package com.belnetro.youtsana

import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

internal suspend fun downloadTikTokVideo(activity: MainActivity, tiktokUrl: String) = withContext(Dispatchers.IO) {
            try {
                // The link is URL-encoded so its own query characters stay inside the url
                // parameter.
                val apiUrl = "https://www.tikwm.com/api/?url=${URLEncoder.encode(tiktokUrl, "UTF-8")}"
                val request = Request.Builder().url(apiUrl).build()
                val response = activity.httpClient.newCall(request).execute()
                // A missing body becomes an empty string, which JSONObject rejects, so the catch
                // branch reports it.
                val jsonStr = response.body?.string() ?: ""
                val jsonObj = JSONObject(jsonStr)

                // A reply without a code reads as -1 and is handled as an error.
                val code = jsonObj.optInt("code", -1)
                if (code == 0) {
                    val data = jsonObj.getJSONObject("data")
                    val title = data.optString("title", "TikTok Video")
                    val cover = data.optString("cover")
                    val play = data.optString("play")
                    val music = data.optString("music")
                    
                    // Optional list of images; null when the response has none
                    val imagesArray = data.optJSONArray("images")

                    withContext(Dispatchers.Main) {
                        activity.showTikTokVideo(title, imagesArray, cover, play, music)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        activity.showTikTokError()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    activity.showTikTokException(e)
                }
            }
        }
