/*
 * Downloads are driven through the app's UI. Each test checks the files in the Downloads folder
 * and the notifications posted, comparing file bytes with the ones StandInServer serves for that
 * path.
 */
package com.belnetro.youtsana

import android.app.Notification
import android.app.NotificationManager
import android.os.Environment
import com.belnetro.youtsana.host.StandInServer
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DownloadTest : AppTest() {

    /**
     * listFiles() is null when the folder does not exist, and that reads as no files. The pattern
     * must match the whole name.
     */
    private fun downloads(pattern: String) =
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles().orEmpty()
            .filter { it.name.matches(Regex(pattern)) }

    /** Waits for the finished notification of a file name, then returns the file with the served bytes. */
    private fun awaitDownload(pattern: String, mediaPath: String): File {
        // The service posts "Download complete" as the final text; single() then requires exactly
        // one matching file.
        waitFor { notifications().any { it.title.matches(Regex(pattern)) && it.text == "Download complete" } }
        val file = downloads(pattern).single()
        assertArrayEquals(StandInServer.mediaBytes(mediaPath), file.readBytes())
        return file
    }

    private val Notification.title get() = extras.getString(Notification.EXTRA_TITLE).orEmpty()
    private val Notification.text get() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    /**
     * The shadow manager lists the notifications that have been posted, including replaced ones.
     */
    private fun notifications() = shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun cardDownloadButtonSavesTheStreamUnderItsCleanName() {
        start()
        showCard("https://www.youtube.com/watch?v=synthWave04")
        button("⬇️ 🎬 MP4 Video • 360p").performClick()
        assertEquals("🚀 Download started! Check your notification panel.", toasts().last())
        // The title is cleaned into the file name with the quality appended before the extension.
        awaitDownload("Synthwave_Music_Drive_360p\\.mp4", "/yt/synthWave04/360p.mp4")
        button("⬇️ 🎵 MP3 Format").performClick()
        awaitDownload("Synthwave_Music_Drive\\.mp3", "/yt/synthWave04/160.webma")
    }

    @Test
    fun cleanFileNameKeepsLettersDigitsDotsAndDashesUpTo50() {
        start()
        // The space, colon and "!" each become "_", while the dash and dot are kept, giving
        // "My_Song__Live_-1.0".
        assertEquals("My_Song__Live_-1.0", activity.cleanFileName("My Song: Live!-1.0"))
        // 60 characters are cut to the first 50.
        assertEquals("a".repeat(50), activity.cleanFileName("a".repeat(60)))
    }

    @Test
    fun directLinkDownloadsAsVideoMillis() {
        start()
        // A plain media link is downloaded right away, named Video_ plus a millisecond number.
        fetch("https://media.example/files/clip.mp4")
        awaitDownload("Video_\\d+\\.mp4", "/files/clip.mp4")
    }

    @Test
    fun failedDownloadLeavesNoFileAndAFailedNotification() {
        start()
        fetch("https://media.example/gone/clip.mp4")
        // The 404 reaches the notification as the service's "HTTP 404" message, and no file is
        // left and the activity keeps running.
        waitFor { notifications().any { it.text == "Download failed: HTTP 404" } }
        assertTrue(downloads("Video_.*").isEmpty())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun tiktokLinkDownloadsThroughEachAnswerShapeAndPostsTheEvent() {
        start()
        binding.tabLayout.getTabAt(2)!!.select()
        // The video number modulo 3 picks the answer shape: "url", "urls", then "medias".
        for ((count, number) in listOf(7299, 7300, 7301).withIndex()) {
            fetch("https://www.tiktok.com/@dancer/video/$number")
            // Each fetch must add its own success toast before the next link is entered.
            waitFor { toasts().count { it == "✅ TikTok Video Fetched!" } == count + 1 }
        }
        waitFor { notifications().count { it.text == "Download complete" } == 3 }
        // The file names carry numbers that are not fixed, so the test compares sets of file
        // contents instead of names.
        assertEquals(listOf(7299, 7300, 7301).map { StandInServer.mediaBytes("/tiktok/www_tiktok_com_dancer_video_$it.mp4").toList() }.toSet(),
            downloads("TikTok_\\d+\\.mp4").map { it.readBytes().toList() }.toSet())
        waitFor { StandInServer.downloadEvents.count { it.contains("\"platform\":\"tiktok\"") } >= 3 }
    }

    @Test
    fun tiktokFallsBackToTheRearServerThenToasts() {
        start()
        fetch("https://vm.tiktok.com/ZMabc123/")
        waitFor { toasts().contains("✅ TikTok Video Fetched via Rear Server!") }
        awaitDownload("TikTok_\\d+\\.mp4", "/tiktok/vm_tiktok_com_ZMabc123.mp4")

        // A link that has "tiktok.com" only in its query string ends in the failure toast.
        fetch("https://example.org/?ref=tiktok.com")
        waitFor { toasts().contains("Could not fetch TikTok video.") }
    }

    @Test
    fun facebookLinkShowsTwoQualitiesOrToasts() {
        start()
        showCard("https://www.facebook.com/watch/?v=123")
        assertEquals("Facebook Video Downloader", binding.tvVideoTitle.text.toString())
        assertEquals(listOf("⬇️ 🎬 High Quality MP4 Video", "⬇️ 📺 Standard Quality MP4 Video"), buttons().map { it.text.toString() })
        // The first button is the high quality one, saved as FB_HD_ plus digits.
        buttons()[0].performClick()
        awaitDownload("FB_HD_\\d+\\.mp4", "/fb/www_facebook_com_watch_v_123-hd.mp4")

        fetch("https://example.org/?u=facebook.com")
        waitFor { toasts().contains("No active Facebook videos found.") }
    }
}
