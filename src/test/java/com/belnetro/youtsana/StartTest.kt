package com.belnetro.youtsana

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import com.belnetro.youtsana.host.AppHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class StartTest : AppTest() {

    @Test
    fun startShowsMainScreenAndClearsStoredPlaylist() {
        // The playlist is stored before launch so the test can show that start-up wipes it rather
        // than loading it; commit() writes synchronously, so the entry is in place before start()
        // runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("youtsana_prefs", Context.MODE_PRIVATE).edit()
            .putString("playlist_data", """[{"title":"Old","author":"A","thumbUrl":"","streamUrl":""}]""").commit()
        start()
        // Other tests select tabs by these indexes: 1 is Search and 3 is Player.
        assertEquals(listOf("YouTube", "Search", "Social", "Player", "Profile"),
            (0 until binding.tabLayout.tabCount).map { binding.tabLayout.getTabAt(it)!!.text.toString() })
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.VISIBLE), listOf(binding.etUrl, binding.btnPaste, binding.btnFetch).map { it.visibility })
        // An empty adapter shows that the stored "Old" entry never reached the list.
        assertEquals(0, binding.rvPlaylist.adapter!!.itemCount)
        // With a null default, getString gives null only when the key is gone, so the entry must
        // be removed, not just emptied.
        assertNull(activity.getSharedPreferences("youtsana_prefs", Context.MODE_PRIVATE).getString("playlist_data", null))
    }

    @Test
    fun tabsChangeHintsAndPanels() {
        start()
        // Each triple holds the hint label, the input hint and the one panel that tab shows; tabs
        // 0 to 2 share layoutDownloader.
        val expected = listOf(
            Triple("Paste a YouTube link to download video or audio", "https://www.youtube.com/watch?v=...", binding.layoutDownloader),
            Triple("Search YouTube by typing a keyword", "Type here to search...", binding.layoutDownloader),
            Triple("Paste a TikTok or Facebook link to download", "https://www.tiktok.com/... or https://fb.watch/...", binding.layoutDownloader),
            Triple("Search or paste a link to play & add to Playlist", "Search YouTube or paste video URL...", binding.layoutPlayerTab),
            Triple("Developer Profile", "Search or paste link...", binding.layoutDeveloperTab))
        // The loop runs from tab 4 down to tab 0, so each select() moves away from the tab
        // selected before it.
        for ((tab, texts) in expected.withIndex().reversed()) {
            binding.tabLayout.getTabAt(tab)!!.select()
            assertEquals(texts.first, binding.tvPlatformHint.text.toString())
            assertEquals(texts.second, binding.etUrl.hint.toString())
            val panels = listOf(binding.layoutDownloader, binding.layoutPlayerTab, binding.layoutDeveloperTab)
            // The panels are matched by identity; the two that are not chosen must be GONE, not
            // INVISIBLE.
            assertEquals(panels.map { if (it === texts.third) View.VISIBLE else View.GONE }, panels.map { it.visibility })
        }
    }

    @Test
    fun sharedTextActsOnItsFirstLink() {
        start("Watch https://youtu.be/pianoRain03 and https://youtu.be/kotlinTut06 later")
        waitFor { binding.cardVideoInfo.visibility == View.VISIBLE }
        // Only the first link goes into the input; the words around it and the second link are
        // dropped.
        assertEquals("https://youtu.be/pianoRain03", binding.etUrl.text.toString())
        assertEquals("Relaxing Piano Music with Rain", binding.tvVideoTitle.text.toString())

        // Shared again while open, the singleTask activity gets it as a new intent.
        controller.newIntent(AppHost.intent("https://youtu.be/kotlinTut06"))
        // The changed title shows that the new intent's link was fetched and replaced the card.
        waitFor { binding.tvVideoTitle.text.toString() == "Kotlin Coroutines Tutorial" }
    }

    @Test
    fun pasteActsOnClipboardTextAndToastsWhenEmpty() {
        start()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        clipboard.clearPrimaryClip()
        binding.btnPaste.performClick()
        // last() is the newest toast.
        assertEquals("Clipboard is empty", toasts().last())

        // The spaces around the link are there to check that the pasted text is trimmed before it
        // fills the input.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "  https://www.youtube.com/watch?v=guitarSolo5  "))
        binding.btnPaste.performClick()
        assertEquals("https://www.youtube.com/watch?v=guitarSolo5", binding.etUrl.text.toString())
        waitFor { binding.tvVideoTitle.text.toString() == "Acoustic Guitar Music Session" }
    }

    @Test
    fun emptyInputToasts() {
        start()
        // Text made only of spaces counts as empty.
        fetch("   ")
        assertEquals("Please enter a search keyword or link", toasts().last())
    }

    @Test
    fun closeCardHidesItAndShowsPlayerPanelOnPlayerTab() {
        start()
        // Tab 3 is the Player tab, so closing the card should reveal layoutPlayerTab.
        binding.tabLayout.getTabAt(3)!!.select()
        showCard("https://youtu.be/natureSnd09")
        binding.btnCloseCard.performClick()
        assertEquals(View.GONE, binding.cardVideoInfo.visibility)
        assertEquals(View.VISIBLE, binding.layoutPlayerTab.visibility)
        // The card stays closed across tab switches.
        binding.tabLayout.getTabAt(0)!!.select()
        // isShown is false if the card or any of its ancestors is hidden.
        assertFalse(binding.cardVideoInfo.isShown)
    }
}
