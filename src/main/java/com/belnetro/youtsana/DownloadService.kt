/*
 * Downloads run on their own background thread per start request, and each one's notification uses
 * that request's startId as its id. onStartCommand posts the foreground notification and counts
 * the job in running, then starts a thread that runs download and afterwards finish. download
 * streams the body to a file and reports each new percent through a callback. finish posts the
 * final text and stops the service only once the shared counter has dropped to zero.
 */
package com.belnetro.youtsana

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.media.MediaScannerConnection
import android.os.Environment
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Saves the bytes of the URL in the start intent ("URL") to the public Downloads folder under
 * "FILE_NAME", each download with its own notification showing progress, then finished or failed.
 * The service stops itself once no download is left.
 */
class DownloadService : Service() {

    companion object {
        /**
         * Used both when creating the channel and for every notification built below.
         */
        const val CHANNEL_ID = "downloads"
    }

    private val httpClient = OkHttpClient()
    /**
     * Number of downloads whose thread has not yet reached finish; the last one to finish sees
     * zero and stops the service.
     */
    private val running = AtomicInteger()
    private val manager by lazy { getSystemService(NOTIFICATION_SERVICE) as NotificationManager }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing URL becomes an empty string, which makes OkHttp reject the request inside the
        // thread's try, so it ends as a failed notification.
        val url = intent?.getStringExtra("URL").orEmpty()
        val fileName = intent?.getStringExtra("FILE_NAME") ?: "Download_${System.currentTimeMillis()}"
        val mimeType = intent?.getStringExtra("MIME_TYPE") ?: "*/*"
        // This runs on every start; creating a channel whose id already exists does not add a
        // second channel.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW))
        // startId differs per start request, so concurrent downloads keep separate notifications.
        startForeground(startId, notification(fileName, "Starting download...", 0, true))
        // Counted on the calling thread before the worker starts, so an earlier download finishing
        // now cannot see zero and stop the service.
        running.incrementAndGet()
        thread {
            val text = try {
                download(url, fileName, mimeType) { percent ->
                    manager.notify(startId, notification(fileName, "Downloading... $percent%", percent, true))
                }
                "Download complete"
            } catch (e: Exception) {
                "Download failed: ${e.message}"
            }
            // Decremented before finish so that finish's zero check already counts this download
            // as done.
            running.decrementAndGet()
            finish(startId, fileName, text)
        }
        // If the process is killed, the system does not restart the service with a null intent.
        return START_NOT_STICKY
    }

    private fun download(url: String, fileName: String, mimeType: String, onProgress: (Int) -> Unit) {
        // execute() blocks this worker thread; use closes the response on both success and
        // exception.
        httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            val body = response.body ?: throw IOException("empty answer")
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            dir.mkdirs()
            val file = File(dir, fileName)
            // contentLength() is -1 when the server sends no length.
            val total = body.contentLength()
            var done = 0L
            // Starting at -1 makes the first chunk always report, even at 0%.
            var shown = -1
            try {
                file.outputStream().use { out ->
                    body.byteStream().use { input ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buffer)
                            if (n < 0) break
                            out.write(buffer, 0, n)
                            done += n
                            // With 2,000,000 bytes in total and 65,536 done, 6,553,600 / 2,000,000
                            // gives 3%. With no known length, it stays 0.
                            val percent = if (total > 0) (done * 100 / total).toInt() else 0
                            // The notification is refreshed only when the percent changes, so a
                            // download with a known length posts at most 101 updates.
                            if (percent != shown) {
                                shown = percent
                                onProgress(percent)
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                // Only an IOException removes the partial file; it is then rethrown so
                // onStartCommand reports the failure.
                file.delete()
                throw e
            }
            // The media scanner records the file, with its MIME type, in the platform's media store.
            MediaScannerConnection.scanFile(this, arrayOf(file.absolutePath), arrayOf(mimeType), null)
        }
    }

    private fun finish(id: Int, fileName: String, text: String) {
        manager.notify(id, notification(fileName, text, 0, false))
        if (running.get() == 0) {
            // DETACH leaves the final notification showing after the service leaves the
            // foreground.
            stopForeground(STOP_FOREGROUND_DETACH)
            stopSelf()
        }
    }

    /**
     * A max of 0 hides the progress bar on the finished notification.
     */
    private fun notification(fileName: String, text: String, percent: Int, ongoing: Boolean) =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(if (ongoing) android.R.drawable.stat_sys_download else android.R.drawable.stat_sys_download_done)
            .setContentTitle(fileName)
            .setContentText(text)
            .setOngoing(ongoing)
            .setProgress(if (ongoing) 100 else 0, percent, false)
            .build()
}
