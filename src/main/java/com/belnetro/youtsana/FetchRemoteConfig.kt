/*
 * Fetches a JSON config from apiUrl with a blocking OkHttp call and reads maintenance, update,
 * announcement and banner-ad settings, using defaults for missing keys. It then switches to the
 * main dispatcher to apply them to the activity's dialogs and views. Any exception, such as a
 * network or JSON parse failure, is swallowed, so a failure before the UI step leaves every view
 * as it was.
 */
package com.belnetro.youtsana

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.view.View
import coil.load
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

@SuppressLint("SetTextI18n")
internal suspend fun MainActivity.fetchRemoteConfig(apiUrl: String) {
    try {
        val request = Request.Builder().url(apiUrl).build()
        val response = httpClient.newCall(request).execute()
        // A missing or empty body becomes an empty string, which skips all UI work.
        val json = response.body?.string() ?: ""
        if (json.isNotEmpty()) {
            val config = JSONObject(json)
            val maintenance = config.optBoolean("maintenance_mode", false)
            val maintenanceMsg = config.optString("maintenance_message", "App is under maintenance.")
            val updateAvailable = config.optBoolean("update_available", false)
            val updateUrl = config.optString("update_url", "")
            val forceUpdate = config.optBoolean("force_update", false)
            val updateMsg = config.optString("update_message", "New version available!")
            val adCfg = config.optJSONObject("banner_ad")
            // A missing banner_ad object makes the ad count as disabled with empty URLs, and
            // announcement is handled the same way.
            val adOn = adCfg?.optBoolean("enabled", false) ?: false
            val adImg = adCfg?.optString("image_url", "") ?: ""
            val adClick = adCfg?.optString("click_url", "") ?: ""
            val annCfg = config.optJSONObject("announcement")
            val annOn = annCfg?.optBoolean("enabled", false) ?: false
            val annTxt = annCfg?.optString("text", "") ?: ""

            withContext(Dispatchers.Main) {
                // Maintenance mode hides every other notice
                if (maintenance) { showMaintenanceDialog(maintenanceMsg); return@withContext }
                // The update dialog does not stop the announcement and ad from being applied
                // below, even when the update is forced.
                if (updateAvailable && updateUrl.isNotEmpty()) { showUpdateDialog(updateMsg, updateUrl, forceUpdate) }
                if (annOn && annTxt.isNotEmpty()) { binding.tvAnnouncement.text = "📢 $annTxt"; binding.tvAnnouncement.visibility = View.VISIBLE }
                else { binding.tvAnnouncement.visibility = View.GONE }
                if (adOn && adImg.isNotEmpty()) {
                    binding.cardBannerAd.visibility = View.VISIBLE
                    binding.ivBannerAd.load(adImg) { crossfade(true) }
                    // A click listener is attached only when a click URL exists, and a failed
                    // launch, such as a bad URI or no handling app, is ignored.
                    if (adClick.isNotEmpty()) { binding.cardBannerAd.setOnClickListener { try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(adClick))) } catch (_: Exception) {} } }
                } else { binding.cardBannerAd.visibility = View.GONE }
            }
        }
    } catch (_: Exception) {}
}
