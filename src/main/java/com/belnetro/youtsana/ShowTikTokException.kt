/*
 * Hides the progress bar and shows the exception's localized message in a long toast.
 */
package com.belnetro.youtsana

import android.view.View
import android.widget.Toast

internal fun MainActivity.showTikTokException(e: Exception) {
    binding.progressBar.visibility = View.GONE
    Toast.makeText(this, "TikTok error: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
}
