package com.belnetro.youtsana

import android.view.View
import android.view.inputmethod.EditorInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class YouTubeTest : AppTest() {

    @Test
    fun youtubeLinkShowsCardWithOneButtonPerStream() {
        start()
        // The trailing &t=10 must not change which video opens.
        showCard("https://www.youtube.com/watch?v=synthWave04&t=10")
        assertEquals("Synthwave Music Drive", binding.tvVideoTitle.text.toString())
        // 12:34 is the duration as minutes:seconds, for example 754 s.
        assertEquals("Retro Grid • 12:34", binding.tvVideoMeta.text.toString())
        waitFor { binding.ivThumbnail.drawable != null }
        // Play and Add come first, then the muxed streams, the video-only stream and the audio
        // streams; audio is listed from the highest bitrate down, and the MP3 entry takes the top
        // bitrate, 160kbps.
        assertEquals(listOf(
            "▶ Play Video / Audio in Player", "➕ Add to Playlist",
            "⬇️ 🎬 MP4 Video • 360p (MPEG_4)", "⬇️ 🎬 MP4 Video • 720p (MPEG_4)",
            "⬇️ 🔇 High Quality Video (No Audio) • 1080p (WEBM)", "⬇️ 🎵 MP3 Format (Audio) • 160kbps",
            "⬇️ 🎵 Audio (WEBMA) • 160kbps", "⬇️ 🎵 Audio (M4A) • 128kbps", "⬇️ 🎵 Audio (WEBMA) • 64kbps"),
            buttons().map { it.text.toString() })
    }

    @Test
    fun shortLinkAndUnknownId() {
        start()
        showCard("https://youtu.be/jazzCafe002?si=x")
        assertEquals("Jazz Cafe Music for Work", binding.tvVideoTitle.text.toString())
        // This id is missing from the catalogue, so the lookup throws and the app shows it as a
        // "YouTube Error: " toast.
        fetch("https://youtu.be/doesNotExist")
        waitFor { toasts().any { it.startsWith("YouTube Error: ") } }
        // The card from the earlier link is hidden once the fetch fails.
        assertEquals(View.GONE, binding.cardVideoInfo.visibility)
    }

    @Test
    fun searchShowsRowsPagesOnScrollAndOpensVideo() {
        start()
        binding.tabLayout.getTabAt(1)!!.select()
        binding.etUrl.setText("music")
        binding.etUrl.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The header counts the rows loaded so far: 8 on the first page.
        waitFor { binding.tvSectionHeader.text.toString() == "🔍 Results for \"music\" (8 found):" }
        val row = binding.rvSearchResults.findViewHolderForAdapterPosition(0) as VideoSearchAdapter.ViewHolder
        assertEquals(listOf("Lofi Hip Hop Music to Study", "Chill Lab", "60:05", "1520334 views"),
            listOf(row.binding.itemTitle, row.binding.itemChannel, row.binding.itemDuration, row.binding.itemViews).map { it.text.toString() })
        waitFor { row.binding.itemThumbnail.drawable != null }

        // Reaching the last loaded row fetches the next page from index 8; it adds 2 rows, giving
        // 10, and returns no further page.
        binding.rvSearchResults.scrollToPosition(7)
        waitFor { binding.tvSectionHeader.text.toString() == "🔍 Results for \"music\" (10 found):" }
        // The last page leaves no next page: scrolling again loads nothing more.
        binding.rvSearchResults.scrollToPosition(0)
        binding.rvSearchResults.scrollToPosition(9)
        // The header does not change here, so the test waits for the loading flag to clear.
        waitFor { !activity.isLoadingMore }
        assertEquals(10, activity.searchAdapter.itemCount)

        // Row 9 came from the second page; clicking it opens that video.
        binding.rvSearchResults.findViewHolderForAdapterPosition(9)!!.itemView.performClick()
        waitFor { binding.cardVideoInfo.visibility == View.VISIBLE }
        assertEquals("Deep House Music Mix", binding.tvVideoTitle.text.toString())
    }

    @Test
    fun searchWithoutMatchToasts() {
        start()
        fetch("nothing matches this")
        waitFor { toasts().contains("No search results found") }
        assertEquals(View.GONE, binding.rvSearchResults.visibility)
    }
}
