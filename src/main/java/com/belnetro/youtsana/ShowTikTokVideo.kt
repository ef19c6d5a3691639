/*
 * Fills the video info card with already-fetched TikTok data. A non-empty images array switches it
 * to photo-slide mode with one JPEG button per image, otherwise a single MP4 button is added, and
 * an MP3 button follows either way.
 */
package com.belnetro.youtsana

import android.view.View
import coil.load
import org.json.JSONArray

internal fun MainActivity.showTikTokVideo(title: String?, images: JSONArray?, cover: String?, videoPlay: String?, music: String?) {
    binding.progressBar.visibility = View.GONE
    isCardVideoInfoShowing = true
    binding.cardVideoInfo.visibility = View.VISIBLE
    binding.tvVideoTitle.text = title
    
    if (images != null && images.length() > 0) {
        binding.tvVideoMeta.text = "TikTok Story / Photo Slide"
    } else {
        binding.tvVideoMeta.text = "TikTok Video • No Watermark"
    }
    
    if (cover!!.isNotEmpty()) {
        binding.ivThumbnail.load(cover)
    }
    
    // Clears buttons from an earlier result so they do not pile up.
    binding.layoutStreams.removeAllViews()
    
    if (images != null && images.length() > 0) {
        for (i in 0 until images.length()) {
            val imgUrl = images.getString(i)
            // Numbering starts at 1, so index 0 gives Image 1 and title_story_1.jpg.
            addStreamButton("🖼️ Download Story Image ${i + 1}", imgUrl, "${cleanFileName(title!!)}_story_${i + 1}.jpg", "image/jpeg")
        }
    } else {
        if (videoPlay!!.isNotEmpty()) {
            addStreamButton("🎬 HD Video (No Watermark)", videoPlay, "${cleanFileName(title!!)}.mp4", "video/mp4")
        }
    }
    
    if (music!!.isNotEmpty()) {
        addStreamButton("🎵 TikTok To MP3 (Audio)", music, "${cleanFileName(title!!)}_music.mp3", "audio/mp3")
    }
}
