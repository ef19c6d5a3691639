/*
 * Exercises playback through the PlaybackService's session player: playing from the card, the
 * stored playlist and its queue, reconnecting after an early stop, and the landscape layout.
 * Helpers read state from three places: adapter rows, the player's queue titles, and the JSON
 * array stored in the app's preferences. Tests compare all three after each change.
 */
package com.belnetro.youtsana

import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.media3.common.Player
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.belnetro.youtsana.host.AppHost
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

class PlayerTest : AppTest() {

    /**
     * Number of rows the playlist adapter reports.
     */
    private fun rows() = binding.rvPlaylist.adapter!!.itemCount
    /**
     * Titles of the service player's queue, in order.
     */
    private fun queue() = (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaMetadata.title.toString() }
    /**
     * With no stored key, the default "[]" counts as 0 items.
     */
    private fun stored() = JSONArray(activity.getSharedPreferences("youtsana_prefs", Context.MODE_PRIVATE).getString("playlist_data", "[]")!!).length()
    private fun row(position: Int) = binding.rvPlaylist.findViewHolderForAdapterPosition(position)!!

    /** The queue positions the service's player has started playing at, recorded from now on. */
    private fun played() = mutableListOf<Int>().also { list ->
        player.addListener(object : Player.Listener {
            // The listener is never removed; it records the queue index each time playback starts
            // from the moment played() is called.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) list.add(player.currentMediaItemIndex)
            }
        })
    }

    /**
     * Opens the card for a link and presses its add button.
     */
    private fun addToPlaylist(link: String) {
        showCard(link)
        button("➕ Add to Playlist").performClick()
    }

    @Test
    fun playStreamsTheVideoInTheServiceAndOpensThePlayerTab() {
        start()
        showCard("https://youtu.be/synthWave04")
        val play = button("▶ Play")
        val played = played()
        play.performClick()
        waitFor { played.isNotEmpty() }
        val item = player.currentMediaItem!!
        // Play streams the 360p file and carries the title and artist into the media metadata.
        assertEquals("https://media.example/yt/synthWave04/360p.mp4", item.localConfiguration!!.uri.toString())
        assertEquals("Synthwave Music Drive", item.mediaMetadata.title.toString())
        assertEquals("Retro Grid", item.mediaMetadata.artist.toString())
        assertEquals(View.GONE, play.visibility)
        // After Play, the button hides, tab 3 is selected, and the small control and the main
        // player view share one player.
        assertEquals(3, binding.tabLayout.selectedTabPosition)
        assertSame(binding.playerControlView.player, binding.playerViewMain.player)
    }

    @Test
    fun playlistAddsPlaysRemovesClearsAndSurvivesRecreation() {
        start()
        addToPlaylist("https://youtu.be/lofiBeats01")
        addToPlaylist("https://youtu.be/jazzCafe002")
        binding.tabLayout.getTabAt(3)!!.select()
        binding.btnCloseCard.performClick()
        // Waits until the rows, the queue length and the laid-out second row are all ready before
        // reading them.
        waitFor { rows() == 2 && player.mediaItemCount == 2 && binding.rvPlaylist.findViewHolderForAdapterPosition(1) != null }
        assertEquals(listOf("Lofi Hip Hop Music to Study", "Jazz Cafe Music for Work"), queue())
        val second = row(1) as PlaylistAdapter.ViewHolder
        assertEquals(listOf("Jazz Cafe Music for Work", "Cafe Sounds"), listOf(second.binding.tvTitle.text, second.binding.tvAuthor.text).map { it.toString() })

        val played = played()
        // Tapping the second row starts playback at queue index 1.
        second.itemView.performClick()
        waitFor { 1 in played }

        // Re-created, the activity shows the stored rows again and rebuilds an emptied queue.
        player.clearMediaItems()
        // recreate() rebuilds the activity with the same controller.
        controller.recreate()
        waitFor { rows() == 2 && player.mediaItemCount == 2 }

        // A swipe and a long-press each remove a row, and the stored list follows.
        binding.tabLayout.getTabAt(3)!!.select()
        waitFor { binding.rvPlaylist.findViewHolderForAdapterPosition(1) != null }
        // ItemTouchHelper is attached as an item decoration, and single() requires that exactly
        // one is attached.
        val helper = (0 until binding.rvPlaylist.itemDecorationCount).map { binding.rvPlaylist.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        // The swipe callback is called directly on the second row instead of performing a touch
        // gesture.
        ReflectionHelpers.getField<ItemTouchHelper.Callback>(helper, "mCallback").onSwiped(row(1), ItemTouchHelper.LEFT)
        // Rows and stored count drop at once; the queue is awaited because it changes through the
        // player.
        assertEquals(1 to 1, rows() to stored())
        waitFor { queue() == listOf("Lofi Hip Hop Music to Study") }
        waitFor { binding.rvPlaylist.findViewHolderForAdapterPosition(0) != null }
        // A long-press on the only remaining row empties both the adapter and the stored list.
        row(0).itemView.performLongClick()
        assertEquals(0 to 0, rows() to stored())
        waitFor { player.mediaItemCount == 0 }

        addToPlaylist("https://youtu.be/reggaeSun11")
        binding.btnClearPlaylist.performClick()
        waitFor { player.mediaItemCount == 0 }
        assertEquals(0, rows())
        // Clearing removes the stored key instead of saving an empty array.
        assertFalse(activity.getSharedPreferences("youtsana_prefs", Context.MODE_PRIVATE).contains("playlist_data"))
    }

    @Test
    fun playlistRowPlaysItsStreamAfterAVideoPlayedFromItsCard() {
        start()
        addToPlaylist("https://youtu.be/lofiBeats01")
        addToPlaylist("https://youtu.be/jazzCafe002")
        showCard("https://youtu.be/synthWave04")
        val played = played()
        button("▶ Play").performClick()
        waitFor { played.isNotEmpty() }

        // The card's video stays in the queue while a long-press removes a row it doesn't hold.
        binding.btnCloseCard.performClick()
        waitFor { binding.rvPlaylist.findViewHolderForAdapterPosition(1) != null }
        row(0).itemView.performLongClick()
        waitFor { true }
        // After the card's video played, the queue holds only that video, and removing a playlist
        // row leaves it untouched.
        assertEquals(listOf("Synthwave Music Drive"), queue())
        val replayed = played()
        row(0).itemView.performClick()
        waitFor { 0 in replayed }
        // Tapping the playlist's new first row replaces the queue with that single item.
        assertEquals(listOf("Jazz Cafe Music for Work"), queue())
    }

    @Test
    fun leavingBeforeThePlayerConnectsConnectsAgainOnReturn() {
        // The activity is stopped before its player controller has connected.
        val leaving = Robolectric.buildActivity(MainActivity::class.java, AppHost.intent(null)).create().start().stop()
        waitFor { true }
        // Starting again must connect the controller.
        leaving.start()
        waitFor { leaving.get().binding.playerControlView.player != null }
    }

    @Test
    fun landscapeOnPlayerTabGoesFullScreenAndPortraitRestores() {
        start()
        binding.tabLayout.getTabAt(3)!!.select()
        // In landscape on tab 3 the action bar and tabs hide and the player fills the height.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange(Configuration(activity.resources.configuration))
        assertFalse(activity.supportActionBar!!.isShowing)
        assertEquals(View.GONE, binding.tabLayout.visibility)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, binding.playerViewMain.layoutParams.height)

        RuntimeEnvironment.setQualifiers("+port")
        controller.configurationChange(Configuration(activity.resources.configuration))
        // Back in portrait the action bar shows again, the tabs return and the player gets a fixed
        // positive height.
        waitFor { activity.supportActionBar!!.isShowing }
        assertEquals(View.VISIBLE, binding.tabLayout.visibility)
        assertTrue(binding.playerViewMain.layoutParams.height > 0)
    }
}
