/*
 * Hides the progress bar and shows a short toast saying the TikTok fetch failed.
 */
package com.belnetro.youtsana

import android.view.View
import android.widget.Toast

internal fun MainActivity.showTikTokError() {
    binding.progressBar.visibility = View.GONE
    Toast.makeText(this, "Could not fetch TikTok video", Toast.LENGTH_SHORT).show()
}
