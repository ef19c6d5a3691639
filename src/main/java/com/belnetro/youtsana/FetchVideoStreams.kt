/*
 * Loads YouTube stream info for a video URL through NewPipe Extractor off the main thread. The
 * progress bar is then hidden on the main thread in both cases, and the info either goes to
 * displayVideoStreams or an error toast is shown.
 */
package com.belnetro.youtsana

import android.view.View
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.stream.StreamInfo

internal suspend fun fetchVideoStreams(activity: MainActivity, videoUrl: String) = withContext(Dispatchers.IO) {
            try {
                val info = StreamInfo.getInfo(ServiceList.YouTube, videoUrl)

                withContext(Dispatchers.Main) {
                    activity.binding.progressBar.visibility = View.GONE
                    activity.displayVideoStreams(info)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    activity.binding.progressBar.visibility = View.GONE
                    // Shows "Unknown error" when the exception has no localized message.
                    Toast.makeText(activity, "Failed: ${e.localizedMessage ?: "Unknown error"}", Toast.LENGTH_LONG).show()
                }
            }
        }
