/*
 * Shows the video info card for a Facebook result and adds an MP4 download button for each
 * non-null URL. If both URLs are null, it shows only a toast.
 */
package com.belnetro.youtsana

import android.annotation.SuppressLint
import android.view.View
import android.widget.Toast

@SuppressLint("SetTextI18n")
internal fun MainActivity.showFacebookVideo(hdUrl: String?, sdUrl: String?) {
    binding.progressBar.visibility = View.GONE
    if (hdUrl == null && sdUrl == null) {
        Toast.makeText(this, "Could not extract video. It might be private or protected.", Toast.LENGTH_LONG).show()
        return
    }
    isCardVideoInfoShowing = true
    binding.cardVideoInfo.visibility = View.VISIBLE
    binding.tvVideoTitle.text = "Facebook Video"
    binding.tvVideoMeta.text = "Facebook • Extracted Successfully"
    binding.ivThumbnail.setImageResource(android.R.color.darker_gray)
    // The file names use the current time in milliseconds, and the HD_ and SD_ prefixes keep them
    // different even when both timestamps match.
    if (hdUrl != null) addStreamButton("🎬 HD Video (MP4)", hdUrl, "Facebook_HD_${System.currentTimeMillis()}.mp4", "video/mp4")
    if (sdUrl != null) addStreamButton("🎬 SD Video (MP4)", sdUrl, "Facebook_SD_${System.currentTimeMillis()}.mp4", "video/mp4")
}
