/*
 * Runs a single-activity app that searches YouTube, plays streams through a Media3 controller, and
 * hands YouTube, TikTok, Facebook and direct links to a download service. Input from the text
 * field, the paste button or a shared text intent goes through performAction, which routes by
 * substring to keyword search, stream extraction or a downloader HTTP call. Network and extraction
 * work runs in lifecycleScope on the IO dispatcher, and results come back through
 * withContext(Dispatchers.Main). The playlist is kept in step by hand in three places: the
 * adapter's items, a JSON string in shared preferences, and the controller's queue, which can be
 * reached only while a controller is connected between onStart and onStop. The selected tab index
 * decides, through updateTabUI, which layouts show and whether the full player view is attached.
 */
package com.belnetro.youtsana

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import coil.Coil
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.google.common.util.concurrent.ListenableFuture
import com.belnetro.youtsana.databinding.ActivityMainBinding
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.schabi.newpipe.extractor.Page
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.search.SearchInfo
import org.schabi.newpipe.extractor.stream.StreamInfo

/**
 * UI state sits in fields read by main-thread listeners and by coroutines. Most writes from IO
 * work happen inside withContext(Dispatchers.Main), but searchYouTube sets currentSearchPage
 * directly on the IO dispatcher.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Base endpoint for the init check and the download tracking call. The action query
         * parameter selects which of the two a request is.
         */
        const val BASE_API_URL = "https://app-api.example/api_app.php"
        /**
         * Sent with the init request and compared by string equality to the server's version
         * field, so any difference counts as an update, not only a higher version.
         */
        const val APP_VERSION = "1.0"
    }

    /**
     * Inflated in onCreate before any setup call runs, because every setup method and listener
     * reaches views through it.
     */
    internal lateinit var binding: ActivityMainBinding
    /**
     * Created in setupRecyclerView. updateTabUI reads its itemCount, so setupRecyclerView must run
     * before setupTabs, which is the order onCreate uses.
     */
    internal lateinit var searchAdapter: VideoSearchAdapter
    /**
     * Its items list is the source of truth for the saved playlist and for queue positions.
     * savePlaylistToStorage, removeFromQueue and playMediaFromPlaylist all index into it.
     */
    private lateinit var playlistAdapter: PlaylistAdapter

    internal var currentTab = 0 // 0 = YouTube, 1 = Search, 2 = Social, 3 = Player, 4 = Profile
    /**
     * Remembers whether the video info card should stay visible when updateTabUI runs again.
     * displayVideoStreams sets it, and fetchVideoStreams and the close button clear it.
     */
    internal var isCardVideoInfoShowing = false

    // Media3 & Pagination
    private var currentSearchPage: Page? = null
    /**
     * Blocks a second page request while one is running. loadMoreSearchResults sets it, and both
     * the scroll listener and loadMoreSearchResults check it before requesting.
     */
    internal var isLoadingMore = false
    /**
     * The last keyword searched. loadMoreSearchResults rebuilds the query from it, and the Search
     * tab puts it back into the field when results remain.
     */
    internal var lastSearchQuery = ""
    /**
     * Kept so onStop can release the connection even if it has not completed yet.
     */
    private var mediaControllerFuture: ListenableFuture<MediaController>? = null
    /**
     * Null until the future completes and null again after onStop, so each use in this class goes
     * through a null check.
     */
    private var mediaController: MediaController? = null

    /**
     * Shared by every request in this class, with 20-second connect and read timeouts.
     */
    internal val httpClient = OkHttpClient.Builder()
        .readTimeout(20, TimeUnit.SECONDS)
        .connectTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Setup order matters here. setupRecyclerView creates the adapters that updateTabUI (run from
     * setupTabs) reads, and handleIncomingIntent may call performAction, which touches those same
     * views.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.Theme_YouTSana)
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Clear any old session playlist if first launch
        if (savedInstanceState == null) {
            // A null bundle means a fresh launch rather than a recreation. As a result, the saved
            // playlist survives only recreations of the activity within a session.
            getSharedPreferences("youtsana_prefs", Context.MODE_PRIVATE).edit()
                .remove("playlist_data")
                .apply()
        }

        setupRecyclerView()
        setupTabs()
        setupListeners()
        // Handles a share intent that launched the activity. Later shares to a running instance
        // arrive through onNewIntent instead.
        handleIncomingIntent(intent)
        lifecycleScope.launch(Dispatchers.IO) { fetchRemoteConfig("$BASE_API_URL?action=init&version=$APP_VERSION") }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIncomingIntent(intent)
    }

    /**
     * Android calls this only for configuration changes the activity declares it handles; for any
     * other change the activity is recreated. Full screen applies only in landscape while the
     * Player tab (3) is selected, and every other case restores the normal layout.
     */
    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        val orientation = newConfig.orientation
        if (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE && currentTab == 3) {
            // Go full screen
            supportActionBar?.hide()
            binding.tabLayout.visibility = View.GONE
            // Hide status bar
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    )
            // The layout params are changed in place. MATCH_PARENT lets the player fill the screen
            // while the tab bar is gone.
            val params = binding.playerViewMain.layoutParams
            params.height = ViewGroup.LayoutParams.MATCH_PARENT
        } else {
            // Exit full screen
            supportActionBar?.show()
            binding.tabLayout.visibility = View.VISIBLE
            // Show status bar
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            val params = binding.playerViewMain.layoutParams
            // Converts 220 dp to pixels. For example, a density of 2.75 gives 605 px.
            params.height = (resources.displayMetrics.density * 220).toInt()
        }
    }

    /**
     * A new controller connection is built on every start and released in onStop, so this activity
     * holds a controller only between those two callbacks.
     */
    override fun onStart() {
        super.onStart()
        // Points the session token at PlaybackService, the session this controller connects to.
        val sessionToken = SessionToken(this, ComponentName(this, PlaybackService::class.java))
        val controllerFuture = MediaController.Builder(this, sessionToken).buildAsync()
        mediaControllerFuture = controllerFuture
        controllerFuture.addListener({
            // The listener runs only after this future completes, so get() does not block the main
            // thread here. A future that onStop cancelled has no controller to attach.
            if (controllerFuture.isCancelled) return@addListener
            mediaController = controllerFuture.get()
            // The control bar always gets the controller, but the full player view gets it only on
            // the Player tab, matching what updateTabUI does when tabs switch.
            binding.playerControlView.player = mediaController
            if (currentTab == 3) {
                binding.playerViewMain.player = mediaController
            } else {
                binding.playerViewMain.player = null
            }
            // Called again now that the controller exists, so a saved playlist is rebuilt into the
            // controller's queue when that queue is empty.
            loadPlaylistFromStorage()
        }, ContextCompat.getMainExecutor(this))
    }

    override fun onStop() {
        super.onStop()
        // releaseFuture cancels a pending connection or releases a connected controller.
        mediaControllerFuture?.let {
            MediaController.releaseFuture(it)
        }
        mediaController = null
    }

    private fun setupRecyclerView() {
        // Tapping a search result builds a watch URL from the item's id and loads its streams,
        // which hides the results list and shows the info card.
        searchAdapter = VideoSearchAdapter { video ->
            val videoUrl = "https://www.youtube.com/watch?v=${video.id}"
            fetchVideoStreams(videoUrl)
        }
        binding.rvSearchResults.layoutManager = LinearLayoutManager(this)
        binding.rvSearchResults.adapter = searchAdapter

        // Setup pagination (infinite scroll) on scroll listener
        binding.rvSearchResults.addOnScrollListener(object : androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: androidx.recyclerview.widget.RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                val totalItemCount = layoutManager.itemCount
                val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()

                // A null page means there are no further results, or a fresh search is still
                // running, so nothing loads.
                if (!isLoadingMore && currentSearchPage != null) {
                    // Loads the next page once the last visible row is within four of the end.
                    // With 20 items and row 16 visible, 20 <= 16 + 4 holds and the load starts.
                    if (totalItemCount <= lastVisibleItemPosition + 4) {
                        loadMoreSearchResults()
                    }
                }
            }
        })

        // Deleting a row calls removeFromQueue before removeItem, because removeFromQueue reads
        // the row's stream URL from the adapter at that position.
        playlistAdapter = PlaylistAdapter(
            onItemClick = { position ->
                playMediaFromPlaylist(position)
            },
            onDeleteClick = { position ->
                removeFromQueue(position)
                playlistAdapter.removeItem(position)
                savePlaylistToStorage()
                Toast.makeText(this, "Removed from Playlist", Toast.LENGTH_SHORT).show()
            }
        )
        binding.rvPlaylist.layoutManager = LinearLayoutManager(this)
        binding.rvPlaylist.adapter = playlistAdapter

        // Setup swipe to delete
        val simpleCallback = object : ItemTouchHelper.SimpleCallback(
            0,
            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        ) {
            override fun onMove(
                recyclerView: androidx.recyclerview.widget.RecyclerView,
                viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder,
                target: androidx.recyclerview.widget.RecyclerView.ViewHolder
            ): Boolean {
                // Dragging is disabled; only left and right swipes are handled.
                return false
            }

            override fun onSwiped(viewHolder: androidx.recyclerview.widget.RecyclerView.ViewHolder, direction: Int) {
                // adapterPosition is NO_POSITION when the row is already being removed or rebound,
                // so such swipes are ignored.
                val position = viewHolder.adapterPosition
                if (position != androidx.recyclerview.widget.RecyclerView.NO_POSITION) {
                    // Same order as the delete button: the queue first, then the adapter, then
                    // storage.
                    removeFromQueue(position)
                    playlistAdapter.removeItem(position)
                    savePlaylistToStorage()
                    Toast.makeText(this@MainActivity, "Removed from Playlist", Toast.LENGTH_SHORT).show()
                }
            }
        }
        val itemTouchHelper = ItemTouchHelper(simpleCallback)
        itemTouchHelper.attachToRecyclerView(binding.rvPlaylist)

        // The controller is not connected yet during onCreate, so this pass only fills the
        // adapter. The queue is rebuilt later from onStart's listener.
        loadPlaylistFromStorage()
    }

    /** Removes a row's entry from the controller queue, where the queue still holds that row at its position. */
    private fun removeFromQueue(position: Int) {
        // Queue positions line up with rows only while the queue mirrors the playlist. The bounds
        // check and URI comparison skip removal otherwise. For example, after a card play leaves a
        // one-item queue, removing row 2 of a three-row playlist removes nothing from the queue.
        val controller = mediaController ?: return
        if (position < controller.mediaItemCount &&
            controller.getMediaItemAt(position).localConfiguration?.uri?.toString() == playlistAdapter.items[position].streamUrl) {
            controller.removeMediaItem(position)
        }
    }

    /**
     * Rewrites the whole list as a JSON array of four string fields on every call, so the stored
     * order follows the adapter's order.
     */
    private fun savePlaylistToStorage() {
        val sharedPref = getSharedPreferences("youtsana_prefs", Context.MODE_PRIVATE)
        val jsonArray = JSONArray()
        playlistAdapter.items.forEach { item ->
            val obj = JSONObject()
            obj.put("title", item.title)
            obj.put("author", item.author)
            obj.put("thumbUrl", item.thumbUrl)
            obj.put("streamUrl", item.streamUrl)
            jsonArray.put(obj)
        }
        // apply() writes to disk asynchronously, while the in-memory preferences update at once.
        sharedPref.edit().putString("playlist_data", jsonArray.toString()).apply()
    }

    private fun loadPlaylistFromStorage() {
        val sharedPref = getSharedPreferences("youtsana_prefs", Context.MODE_PRIVATE)
        // If nothing is stored, there is nothing to restore, and the adapter is left as it is.
        val dataStr = sharedPref.getString("playlist_data", null) ?: return
        // Any parse error falls into the empty catch. If the error occurs while entries are being
        // read, the adapter keeps its previous rows and the queue is not touched.
        try {
            val jsonArray = JSONArray(dataStr)
            val items = mutableListOf<PlaylistItem>()
            // optString does not throw on a missing key, so an entry missing a field still loads.
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                items.add(
                    PlaylistItem(
                        obj.optString("title"),
                        obj.optString("author"),
                        obj.optString("thumbUrl"),
                        obj.optString("streamUrl")
                    )
                )
            }
            // Assigns the whole list, replacing whatever rows the adapter held.
            playlistAdapter.items = items

            // Rebuild loaded Media3 items in the player service
            mediaController?.let { controller ->
                if (controller.mediaItemCount == 0 && items.isNotEmpty()) {
                    items.forEach { item ->
                        val metadata = MediaMetadata.Builder()
                            .setTitle(item.title)
                            .setArtist(item.author)
                            .build()
                        val mediaItem = MediaItem.Builder()
                            .setUri(item.streamUrl)
                            .setMediaMetadata(metadata)
                            .build()
                        controller.addMediaItem(mediaItem)
                    }
                    // prepare() without play() readies the queue but does not start playback.
                    controller.prepare()
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun setupTabs() {
        binding.tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A null tab falls back to index 0.
                currentTab = tab?.position ?: 0
                updateTabUI()
            }
            override fun onTabReselected(tab: TabLayout.Tab?) {}
            override fun onTabUnselected(tab: TabLayout.Tab?) {}
        })
        // Runs once so the initial tab's layout applies before any selection event arrives.
        updateTabUI()
    }

    /**
     * Recomputes the visibility of the three tab layouts, the search results, the hint texts and
     * the player attachment from currentTab and isCardVideoInfoShowing. It runs on every tab
     * selection.
     */
    private fun updateTabUI() {
        if (!isCardVideoInfoShowing) {
            binding.cardVideoInfo.visibility = View.GONE
        } else {
            binding.cardVideoInfo.visibility = View.VISIBLE
        }

        if (currentTab == 4) {
            // Developer Profile Tab
            binding.layoutDownloader.visibility = View.GONE
            binding.layoutPlayerTab.visibility = View.GONE
            binding.layoutDeveloperTab.visibility = View.VISIBLE
            
            // The control bar hides only when the controller reports STATE_IDLE. With no
            // controller, the comparison is false and the bar shows.
            binding.playerControlView.visibility = if (mediaController?.playbackState == androidx.media3.common.Player.STATE_IDLE) View.GONE else View.VISIBLE
            // Detaches the full player view while another tab is shown; the Player tab reattaches
            // it.
            binding.playerViewMain.player = null
            binding.tvPlatformHint.text = "Developer Profile"
            binding.etUrl.hint = "Search or paste link..."
            binding.rvSearchResults.visibility = View.GONE
            binding.tvSectionHeader.visibility = View.GONE
        } else if (currentTab == 3) {
            // Video Player Tab
            binding.layoutDeveloperTab.visibility = View.GONE
            binding.layoutDownloader.visibility = View.GONE
            // The player layout reappears only when neither the info card nor the results list is
            // taking its space.
            if (!isCardVideoInfoShowing && binding.rvSearchResults.visibility != View.VISIBLE) {
                binding.layoutPlayerTab.visibility = View.VISIBLE
            }

            binding.playerViewMain.player = mediaController
            binding.playerControlView.visibility = View.GONE
            binding.tvPlatformHint.text = "Search or paste a link to play & add to Playlist"
            binding.etUrl.hint = "Search YouTube or paste video URL..."
            
            // Keep previous results if they are shown
            if (searchAdapter.itemCount > 0 && binding.rvSearchResults.visibility == View.VISIBLE) {
                return
            }
            binding.rvSearchResults.visibility = View.GONE
            binding.tvSectionHeader.visibility = View.GONE
        } else {
            // Downloader tabs (0, 1, 2)
            binding.layoutDeveloperTab.visibility = View.GONE
            binding.layoutDownloader.visibility = View.VISIBLE
            binding.layoutPlayerTab.visibility = View.GONE
            binding.playerControlView.visibility = if (mediaController?.playbackState == androidx.media3.common.Player.STATE_IDLE) View.GONE else View.VISIBLE

            binding.playerViewMain.player = null

            when (currentTab) {
                0 -> {
                    binding.tvPlatformHint.text = "Paste a YouTube link to download video or audio"
                    binding.etUrl.hint = "https://www.youtube.com/watch?v=..."
                    binding.rvSearchResults.visibility = View.GONE
                    binding.tvSectionHeader.visibility = View.GONE
                    // Switching to tab 0 or tab 2 clears the input field. Tab 1 instead restores
                    // the last query when results remain.
                    binding.etUrl.setText("")
                }
                1 -> {
                    binding.tvPlatformHint.text = "Search YouTube by typing a keyword"
                    binding.etUrl.hint = "Type here to search..."
                    if (searchAdapter.itemCount > 0) {
                        binding.rvSearchResults.visibility = View.VISIBLE
                        binding.tvSectionHeader.visibility = View.VISIBLE
                        if (lastSearchQuery.isNotEmpty()) {
                            binding.etUrl.setText(lastSearchQuery)
                        }
                    } else {
                        binding.rvSearchResults.visibility = View.GONE
                        binding.tvSectionHeader.visibility = View.GONE
                        binding.etUrl.setText("")
                    }
                }
                2 -> {
                    binding.tvPlatformHint.text = "Paste a TikTok or Facebook link to download"
                    binding.etUrl.hint = "https://www.tiktok.com/... or https://fb.watch/..."
                    binding.rvSearchResults.visibility = View.GONE
                    binding.tvSectionHeader.visibility = View.GONE
                    binding.etUrl.setText("")
                }
            }
        }
    }

    private fun setupListeners() {
        // Only the keyboard's search action triggers performAction. Returning false lets other
        // actions keep their default handling.
        binding.etUrl.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performAction()
                true
            } else {
                false
            }
        }

        binding.btnPaste.setOnClickListener {
            val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = clipboardManager.primaryClip
            // Only the first clip item is used. It is trimmed and submitted right away, as if it
            // had been typed and searched.
            if (clip != null && clip.itemCount > 0) {
                val textToPaste = clip.getItemAt(0).text.toString().trim()
                binding.etUrl.setText(textToPaste)
                performAction()
            } else {
                Toast.makeText(this, "Clipboard is empty", Toast.LENGTH_SHORT).show()
            }
        }

        binding.btnFetch.setOnClickListener {
            performAction()
        }

        // Clears the flag so updateTabUI keeps the card hidden, and on the Player tab brings back
        // the player layout the card had covered.
        binding.btnCloseCard.setOnClickListener {
            isCardVideoInfoShowing = false
            binding.cardVideoInfo.visibility = View.GONE
            if (currentTab == 3) {
                binding.layoutPlayerTab.visibility = View.VISIBLE
            }
        }

        // Clears all three copies of the playlist: the adapter rows, the controller queue and the
        // stored JSON.
        binding.btnClearPlaylist.setOnClickListener {
            playlistAdapter.clearAll()
            mediaController?.clearMediaItems()
            getSharedPreferences("youtsana_prefs", Context.MODE_PRIVATE).edit()
                .remove("playlist_data")
                .apply()
            Toast.makeText(this, "Playlist cleared", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Handles only plain-text ACTION_SEND intents. The shared text is reduced to its first link
     * and submitted.
     */
    private fun handleIncomingIntent(intent: Intent?) {
        if (intent == null) return
        if (intent.action == Intent.ACTION_SEND && intent.type == "text/plain") {
            val sharedText = intent.getStringExtra(Intent.EXTRA_TEXT)
            if (!sharedText.isNullOrEmpty()) {
                val cleanUrl = extractCleanUrl(sharedText)
                binding.etUrl.setText(cleanUrl)
                performAction()
            }
        }
    }

    private fun extractCleanUrl(sharedText: String): String {
        val words = sharedText.split("\\s+".toRegex())
        for (word in words) {
            if (word.startsWith("http://") || word.startsWith("https://")) {
                return word
            }
        }
        return sharedText
    }

    /**
     * Routes by substring checks on the lowercased first link, in this order: YouTube, Facebook,
     * TikTok, any other http(s) link as a direct download, and finally a keyword search.
     */
    private fun performAction() {
        val rawInput = binding.etUrl.text.toString().trim()
        if (rawInput.isEmpty()) {
            Toast.makeText(this, "Please enter a search keyword or link", Toast.LENGTH_SHORT).show()
            return
        }

        val cleanUrl = extractCleanUrl(rawInput)
        val lowerUrl = cleanUrl.lowercase()

        when {
            // The checks look for substrings anywhere in the text, so the first matching branch
            // wins. Text naming youtube.com without being a link still goes to stream extraction.
            lowerUrl.contains("youtube.com") || lowerUrl.contains("youtu.be") -> {
                fetchVideoStreams(cleanUrl)
            }
            lowerUrl.contains("facebook.com") || lowerUrl.contains("fb.watch") -> {
                downloadFacebookVideo(cleanUrl)
            }
            lowerUrl.contains("tiktok.com") -> {
                downloadTikTokVideo(cleanUrl)
            }
            // Any other link is treated as a direct media file and named with the current
            // millisecond time.
            lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://") -> {
                val customFileName = "Video_${System.currentTimeMillis()}.mp4"
                downloadDirectStream(cleanUrl, customFileName, "Media Video")
            }
            else -> {
                // Here no word started with http, so cleanUrl equals rawInput, and multi-word
                // keywords reach the search whole.
                searchYouTube(rawInput)
            }
        }
    }

    /**
     * Starts a fresh search. It resets paging, hides the results and the card while the progress
     * bar shows, and fetches the first page on the IO dispatcher.
     */
    private fun searchYouTube(query: String) {
        lastSearchQuery = query
        // Clearing the page first stops the scroll listener from paging the previous query while
        // this search runs.
        currentSearchPage = null
        binding.progressBar.visibility = View.VISIBLE
        binding.tvSectionHeader.visibility = View.GONE
        binding.rvSearchResults.visibility = View.GONE
        binding.cardVideoInfo.visibility = View.GONE
        if (currentTab == 3) {
            binding.layoutPlayerTab.visibility = View.GONE
        }

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val service = ServiceList.YouTube
                val searchInfo = SearchInfo.getInfo(service, service.searchQHFactory.fromQuery(query))

                // Written from the IO dispatcher. Its new identity is what a pending
                // loadMoreSearchResults compares against to discard its page.
                currentSearchPage = searchInfo.nextPage
                // Non-stream results, such as channels or playlists, map to null and are dropped.
                val searchItems = searchInfo.relatedItems.mapNotNull { item ->
                    if (item is org.schabi.newpipe.extractor.stream.StreamInfoItem) {
                        // Turns a duration in seconds into mm:ss. For example, 125 gives 02:05,
                        // while zero or a negative value gives an empty label.
                        val durMinutes = item.duration / 60
                        val durSeconds = item.duration % 60
                        val durStr = if (item.duration > 0) String.format("%02d:%02d", durMinutes, durSeconds) else ""

                        // The id is the URL with the watch prefix removed and everything from the
                        // first & cut off, so a watch URL with extra parameters yields only the
                        // video id. The last thumbnail in the list is used.
                        SearchVideoItem(
                            id = item.url.replace("https://www.youtube.com/watch?v=", "").substringBefore("&"),
                            title = item.name ?: "YouTube Video",
                            uploaderName = item.uploaderName ?: "",
                            duration = durStr,
                            viewCount = if (item.viewCount >= 0) "${item.viewCount} views" else "",
                            thumbnailUrl = item.thumbnails.takeIf { it.isNotEmpty() }?.last()?.url ?: ""
                        )
                    } else null
                }

                withContext(Dispatchers.Main) {
                    showSearchResults(this@MainActivity, searchItems, query)
                }
            } catch (e: Exception) {
                // On failure the progress bar hides, and the Player tab gets its layout back,
                // since no results will cover it.
                withContext(Dispatchers.Main) {
                    binding.progressBar.visibility = View.GONE
                    Toast.makeText(this@MainActivity, "Search Failed: ${e.message}", Toast.LENGTH_SHORT).show()
                    if (currentTab == 3) {
                        binding.layoutPlayerTab.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    private fun loadMoreSearchResults() {
        val page = currentSearchPage ?: return
        // Guards against overlapping loads and against paging when no query has been searched.
        if (isLoadingMore || lastSearchQuery.isEmpty()) return
        // Set before launching, because the scroll listener fires on every scroll step and could
        // otherwise start a second request.
        isLoadingMore = true

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val service = ServiceList.YouTube
                // The query handler is rebuilt from lastSearchQuery, and page carries the
                // continuation state.
                val moreInfo = SearchInfo.getMoreItems(service, service.searchQHFactory.fromQuery(lastSearchQuery), page)

                // Uses the same mapping as the first page, dropping anything that is not a stream.
                val moreItems = moreInfo.items.mapNotNull { item ->
                    if (item is org.schabi.newpipe.extractor.stream.StreamInfoItem) {
                        val durMinutes = item.duration / 60
                        val durSeconds = item.duration % 60
                        val durStr = if (item.duration > 0) String.format("%02d:%02d", durMinutes, durSeconds) else ""

                        SearchVideoItem(
                            id = item.url.replace("https://www.youtube.com/watch?v=", "").substringBefore("&"),
                            title = item.name ?: "YouTube Video",
                            uploaderName = item.uploaderName ?: "",
                            duration = durStr,
                            viewCount = if (item.viewCount >= 0) "${item.viewCount} views" else "",
                            thumbnailUrl = if (!item.thumbnails.isNullOrEmpty()) item.thumbnails.last().url else ""
                        )
                    } else null
                }

                withContext(Dispatchers.Main) {
                    // A search started meanwhile has replaced the page, and this page belongs to
                    // the old query, so it only ends the load.
                    if (currentSearchPage === page) {
                        // Advances to the next page. A null nextPage ends paging, since the scroll
                        // listener requires a page.
                        currentSearchPage = moreInfo.nextPage
                        appendSearchResults(this@MainActivity, moreItems)
                    } else {
                        finishLoadingMore(this@MainActivity)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    // currentSearchPage is not changed here, so the next load request asks for the
                    // same page again.
                    finishLoadingMore(this@MainActivity)
                }
            }
        }
    }

    /**
     * Clears the previous card and its buttons, then extracts stream info for the URL on IO and
     * shows it on the main thread.
     */
    private fun fetchVideoStreams(videoUrl: String) {
        binding.progressBar.visibility = View.VISIBLE
        // The flag is cleared before the request, so a tab switch during loading keeps the card
        // hidden.
        isCardVideoInfoShowing = false
        binding.cardVideoInfo.visibility = View.GONE
        binding.rvSearchResults.visibility = View.GONE
        binding.tvSectionHeader.visibility = View.GONE
        binding.layoutStreams.removeAllViews()

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val streamInfo = StreamInfo.getInfo(ServiceList.YouTube, videoUrl)
                withContext(Dispatchers.Main) {
                    binding.progressBar.visibility = View.GONE
                    displayVideoStreams(streamInfo)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    binding.progressBar.visibility = View.GONE
                    Toast.makeText(this@MainActivity, "YouTube Error: ${e.message}", Toast.LENGTH_LONG).show()
                    // On failure the Player tab gets its layout back, since no card will cover it.
                    if (currentTab == 3) {
                        binding.layoutPlayerTab.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    /**
     * Fills the card and rebuilds the action buttons in a fixed order: play, add to playlist,
     * videoStreams entries, video-only streams, the best audio as MP3, then each audio stream by
     * bitrate.
     */
    internal fun displayVideoStreams(info: StreamInfo) {
        isCardVideoInfoShowing = true
        binding.cardVideoInfo.visibility = View.VISIBLE

        binding.tvVideoTitle.text = info.name
        val durMinutes = info.duration / 60
        val durSeconds = info.duration % 60
        // Minutes are not split into hours, so 3725 seconds shows as 62:05.
        binding.tvVideoMeta.text = "${info.uploaderName} • ${String.format("%02d:%02d", durMinutes, durSeconds)}"

        if (info.thumbnails.isNotEmpty()) {
            // The last thumbnail is loaded through Coil's shared image loader and crossfades into
            // the card image.
            val thumbnailUrl = info.thumbnails.last().url
            val imageLoader = Coil.imageLoader(binding.ivThumbnail.context)

            val request = coil.request.ImageRequest.Builder(binding.ivThumbnail.context)
                .data(thumbnailUrl)
                .target(binding.ivThumbnail)
                .crossfade(true)
                .build()

            imageLoader.enqueue(request)
        }

        // Removing the old buttons again keeps them from stacking when streams are shown twice
        // without a fetch in between.
        binding.layoutStreams.removeAllViews()

        // Hide standard MediaControlView until playing
        binding.playerControlView.visibility = View.GONE

        // Media3 Play Video/Audio Button
        val bestStreamUrl = if (info.videoStreams.isNotEmpty()) info.videoStreams.first().content else (if (info.audioStreams.isNotEmpty()) info.audioStreams.first().content else "")
        // The play button uses the first videoStreams entry if one exists, and otherwise the first
        // audio stream in the extractor's order. With neither, no play button is added.
        if (bestStreamUrl.isNotEmpty()) {
            val playNativeBtn = MaterialButton(this).apply {
                text = "▶ Play Video / Audio in Player"
                isAllCaps = false
                cornerRadius = 12
                setBackgroundColor(android.graphics.Color.parseColor("#10B981")) // Green
                setTextColor(android.graphics.Color.WHITE)
                setOnClickListener {
                    binding.playerControlView.visibility = View.VISIBLE
                    binding.playerViewMain.player = mediaController
                    playMediaInBackground(bestStreamUrl, info.name, info.uploaderName)
                    // Once tapped, the button hides itself. Selecting tab 3 runs updateTabUI
                    // through the tab listener when that tab is not already selected.
                    this.visibility = View.GONE
                    binding.tabLayout.getTabAt(3)?.select() // Switch to player tab
                }
            }
            val lpPlay = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            lpPlay.setMargins(0, 0, 0, 14)
            binding.layoutStreams.addView(playNativeBtn, lpPlay)
        }

        // Audio streams ordered by bitrate, best first
        val playlistAudioStreams = info.audioStreams.sortedByDescending { it.averageBitrate }

        // Add to Playlist Button
        val addToPlaylistBtn = MaterialButton(this).apply {
            text = "➕ Add to Playlist"
            isAllCaps = false
            cornerRadius = 12
            setBackgroundColor(android.graphics.Color.parseColor("#3B82F6")) // Blue
            setTextColor(android.graphics.Color.WHITE)
            setOnClickListener {
                // Prefers the first video stream, and otherwise takes the highest-bitrate audio.
                // When only audio exists, this can queue a different stream than the play button
                // plays.
                val streamUrl = if (info.videoStreams.isNotEmpty()) info.videoStreams.first().content else (if (playlistAudioStreams.isNotEmpty()) playlistAudioStreams.first().content else "")
                val thumbUrl = if (info.thumbnails.isNotEmpty()) info.thumbnails.last().url else ""
                val item = PlaylistItem(info.name, info.uploaderName, thumbUrl, streamUrl)
                // The adapter and storage update first. The controller append is skipped while
                // disconnected, and loadPlaylistFromStorage later rebuilds the queue only if it is
                // empty.
                playlistAdapter.addItem(item)
                savePlaylistToStorage()

                // Add directly to Media3 Controller queue
                val metadata = MediaMetadata.Builder()
                    .setTitle(info.name)
                    .setArtist(info.uploaderName)
                    .build()
                val mediaItem = MediaItem.Builder()
                    .setUri(streamUrl)
                    .setMediaMetadata(metadata)
                    .build()
                // Appending keeps a row's index equal to its queue index only while the queue
                // mirrors the playlist.
                mediaController?.addMediaItem(mediaItem)

                Toast.makeText(this@MainActivity, "Added to Playlist!", Toast.LENGTH_SHORT).show()
            }
        }
        val lpAdd = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lpAdd.setMargins(0, 0, 0, 14)
        binding.layoutStreams.addView(addToPlaylistBtn, lpAdd)

        // Combined Video+Audio Streams
        info.videoStreams.forEach { stream ->
            if (!stream.isVideoOnly) {
                // Only entries not flagged video-only get a button here. The file name joins the
                // cleaned title and the resolution, so "My Song: Live!" at 720p gives
                // My_Song__Live__720p.mp4.
                val qualityText = stream.resolution
                val formatStr = stream.format?.name ?: "Unknown"
                val btnTitle = "🎬 MP4 Video • $qualityText ($formatStr)"
                val streamUrl = stream.content
                val cleanFileName = cleanFileName(info.name) + "_${stream.resolution}.mp4"
                addStreamButton(btnTitle, streamUrl, cleanFileName, "video/mp4")
            }
        }

        // Video Only Streams
        info.videoOnlyStreams.forEach { stream ->
            val qualityText = stream.resolution
            val formatStr = stream.format?.name ?: "Unknown"
            val btnTitle = "🔇 High Quality Video (No Audio) • $qualityText ($formatStr)"
            val streamUrl = stream.content
            // The _mute suffix marks files from videoOnlyStreams, which carry no audio.
            val cleanFileName = cleanFileName(info.name) + "_${stream.resolution}_mute.mp4"
            addStreamButton(btnTitle, streamUrl, cleanFileName, "video/mp4")
        }

        // Audio Streams
        val sortedAudioStreams = info.audioStreams.sortedByDescending { it.averageBitrate }

        // Add "MP3 to Phone" Option
        if (sortedAudioStreams.isNotEmpty()) {
            // Offers the highest-bitrate audio stream under an .mp3 name with the audio/mpeg type.
            // The stream URL is passed to startDownload as it is.
            val bestAudio = sortedAudioStreams.first()
            val btnTitle = "🎵 MP3 Format (Audio) • ${bestAudio.averageBitrate}kbps"
            val streamUrl = bestAudio.content
            val cleanFileName = cleanFileName(info.name) + ".mp3"
            addStreamButton(btnTitle, streamUrl, cleanFileName, "audio/mpeg")
        }

        sortedAudioStreams.forEach { stream ->
            val formatStr = stream.format?.name ?: "Unknown"
            // Format names containing M4A get an m4a extension, and every other format gets webm.
            // The file name is the cleaned title without the bitrate.
            val suffix = if (formatStr.contains("M4A", ignoreCase = true)) "m4a" else "webm"
            val btnTitle = "🎵 Audio ($formatStr) • ${stream.averageBitrate}kbps"
            val streamUrl = stream.content
            val cleanFileName = cleanFileName(info.name) + ".$suffix"
            addStreamButton(btnTitle, streamUrl, cleanFileName, "audio/*")
        }
    }

    /**
     * setMediaItem replaces the whole queue with this one item, so afterwards the queue no longer
     * mirrors the playlist. playMediaFromPlaylist and removeFromQueue both allow for that.
     */
    private fun playMediaInBackground(streamUrl: String, title: String, author: String) {
        mediaController?.let { controller ->
            val metadata = MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(author)
                .build()
            val mediaItem = MediaItem.Builder()
                .setUri(streamUrl)
                .setMediaMetadata(metadata)
                .build()

            controller.setMediaItem(mediaItem)
            controller.prepare()
            controller.play()
            Toast.makeText(this, "▶ Playing in Background!", Toast.LENGTH_SHORT).show()
        } ?: run {
            // With no controller yet, the tap only shows a toast and nothing is queued.
            Toast.makeText(this, "Player is still connecting...", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Tries two download services in turn for a TikTok link. A usable media URL from either starts
     * a direct download and records a tracking event.
     */
    private fun downloadTikTokVideo(tiktokUrl: String) {
        binding.progressBar.visibility = View.VISIBLE
        binding.cardVideoInfo.visibility = View.GONE
        binding.layoutStreams.removeAllViews()

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // The first service receives the link and a fixed filename field as JSON.
                val rapidBody = JSONObject().put("url", tiktokUrl).put("filename", "video").toString().toRequestBody("application/json".toMediaTypeOrNull())
                val rapidReq = Request.Builder()
                    .url("https://all-media-downloader1.p.rapidapi.com/all")
                    .post(rapidBody)
                    .addHeader("x-rapidapi-key", "YOUR_RAPIDAPI_KEY")
                    .addHeader("x-rapidapi-host", "all-media-downloader1.p.rapidapi.com")
                    .build()

                var rapidSuccess = false
                var mediaUrl = ""

                // A network exception here, unlike a bad reply, skips the fallback service and
                // goes straight to the outer catch.
                httpClient.newCall(rapidReq).execute().use { response ->
                    if (response.isSuccessful) {
                        val respStr = response.body?.string() ?: ""
                        if (respStr.isNotEmpty()) {
                            // Parse errors are swallowed, so a malformed reply falls through to
                            // the fallback service instead of failing the whole call.
                            try {
                                val json = JSONObject(respStr)
                                // Three reply shapes are accepted: a non-empty url string; a urls
                                // array whose first object holds url; or a medias array, where the
                                // first entry typed video wins and the first entry is taken
                                // otherwise. A reply carrying an error key counts as failure.
                                if (!json.has("error")) {
                                    if (json.has("url") && json.getString("url").isNotEmpty()) {
                                        mediaUrl = json.getString("url")
                                        rapidSuccess = true
                                    } else if (json.has("urls") && json.optJSONArray("urls")?.length() ?: 0 > 0) {
                                        val arrayUrls = json.getJSONArray("urls").getJSONObject(0)
                                        mediaUrl = arrayUrls.getString("url")
                                        rapidSuccess = true
                                    } else if (json.has("medias")) {
                                        val medias = json.getJSONArray("medias")
                                        for (i in 0 until medias.length()) {
                                            val obj = medias.getJSONObject(i)
                                            if (obj.optString("type") == "video") {
                                                mediaUrl = obj.getString("url")
                                                rapidSuccess = true
                                                break
                                            }
                                        }
                                        if (!rapidSuccess && medias.length() > 0) {
                                            mediaUrl = medias.getJSONObject(0).getString("url")
                                            rapidSuccess = true
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                            }
                        }
                    }
                }

                // On success the download starts and the event is tracked on the main thread, and
                // the coroutine returns before the fallback runs.
                if (rapidSuccess && mediaUrl.isNotEmpty()) {
                    withContext(Dispatchers.Main) {
                        binding.progressBar.visibility = View.GONE
                        Toast.makeText(this@MainActivity, "✅ TikTok Video Fetched!", Toast.LENGTH_SHORT).show()
                        val customFileName = "TikTok_${System.currentTimeMillis()}.mp4"
                        downloadDirectStream(mediaUrl, customFileName, "TikTok Video")
                        trackDownloadEvent()
                    }
                    return@launch
                }

                // Fallback to rear API
                val reqBody = JSONObject().put("url", tiktokUrl).toString().toRequestBody("application/json".toMediaTypeOrNull())
                // The fallback accepts only a reply with success set to true and a data object
                // that holds url.
                val rearReq = Request.Builder()
                    .url("https://socialmedia2.rear.cloud/api/download")
                    .post(reqBody)
                    .addHeader("Content-Type", "application/json")
                    .build()

                var rearSuccess = false
                var rearUrl = ""

                // The body is read before the status is checked, so an error body is consumed but
                // not used.
                httpClient.newCall(rearReq).execute().use { response ->
                    val respStr = response.body?.string() ?: ""
                    if (response.isSuccessful && respStr.isNotEmpty()) {
                        try {
                            val json = JSONObject(respStr)
                            if (json.optBoolean("success") && json.has("data")) {
                                val data = json.getJSONObject("data")
                                if (data.has("url")) {
                                    rearUrl = data.getString("url")
                                    rearSuccess = true
                                }
                            }
                        } catch (e: Exception) {
                        }
                    }
                }

                if (rearSuccess && rearUrl.isNotEmpty()) {
                    withContext(Dispatchers.Main) {
                        binding.progressBar.visibility = View.GONE
                        Toast.makeText(this@MainActivity, "✅ TikTok Video Fetched via Rear Server!", Toast.LENGTH_SHORT).show()
                        val customFileName = "TikTok_${System.currentTimeMillis()}.mp4"
                        downloadDirectStream(rearUrl, customFileName, "TikTok Video (No Watermark)")
                        trackDownloadEvent()
                    }
                } else {
                    // Both services failed to return a URL, so only a toast appears.
                    withContext(Dispatchers.Main) {
                        binding.progressBar.visibility = View.GONE
                        Toast.makeText(this@MainActivity, "Could not fetch TikTok video.", Toast.LENGTH_SHORT).show()
                    }
                }

            } catch (e: Exception) {
                // Covers network failures from either service, including a failure of the first
                // one, which never reaches the fallback.
                withContext(Dispatchers.Main) {
                    binding.progressBar.visibility = View.GONE
                    Toast.makeText(this@MainActivity, "Failed to download TikTok video: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Sends the link as video_link. On status true it shows the card with up to two download
     * buttons, one for the high-quality link and one for the low-quality link.
     */
    private fun downloadFacebookVideo(fbUrl: String) {
        binding.progressBar.visibility = View.VISIBLE
        binding.cardVideoInfo.visibility = View.GONE
        binding.layoutStreams.removeAllViews()

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val reqBody = JSONObject().put("video_link", fbUrl).toString().toRequestBody("application/json".toMediaTypeOrNull())
                val request = Request.Builder()
                    .url("https://facebook-reel-and-video-downloader.p.rapidapi.com/app/main.php")
                    .post(reqBody)
                    .addHeader("x-rapidapi-key", "YOUR_RAPIDAPI_KEY")
                    .addHeader("x-rapidapi-host", "facebook-reel-and-video-downloader.p.rapidapi.com")
                    .addHeader("Content-Type", "application/json")
                    .build()

                httpClient.newCall(request).execute().use { response ->
                    val respStr = response.body?.string() ?: ""
                    // A failed status or an empty body only hides the progress bar and shows no
                    // message.
                    if (!response.isSuccessful || respStr.isEmpty()) {
                        withContext(Dispatchers.Main) { binding.progressBar.visibility = View.GONE }
                        // Returning from the coroutine inside the inline use block still closes
                        // the response.
                        return@launch
                    }

                    // A body that is not JSON throws here and reaches the outer catch, which shows
                    // the failure toast.
                    val json = JSONObject(respStr)
                    if (json.optBoolean("status") && json.has("links")) {
                        val links = json.getJSONObject("links")
                        val hdUrl = links.optString("Download High Quality", "")
                        val sdUrl = links.optString("Download Low Quality", "")

                        withContext(Dispatchers.Main) {
                            binding.progressBar.visibility = View.GONE
                            binding.cardVideoInfo.visibility = View.VISIBLE
                            binding.tvVideoTitle.text = "Facebook Video Downloader"
                            binding.tvVideoMeta.text = "High & Low Quality options"
                            binding.ivThumbnail.setImageResource(android.R.drawable.ic_media_play)

                            // Each link gets a button only when it is non-empty. The names carry
                            // the current millisecond time with HD or SD prefixes, so the two
                            // names differ even when their times match.
                            if (hdUrl.isNotEmpty()) {
                                addStreamButton("🎬 High Quality MP4 Video", hdUrl, "FB_HD_${System.currentTimeMillis()}.mp4", "video/mp4")
                            }
                            if (sdUrl.isNotEmpty()) {
                                addStreamButton("📺 Standard Quality MP4 Video", sdUrl, "FB_SD_${System.currentTimeMillis()}.mp4", "video/mp4")
                            }
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            binding.progressBar.visibility = View.GONE
                            Toast.makeText(this@MainActivity, "No active Facebook videos found.", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    binding.progressBar.visibility = View.GONE
                    Toast.makeText(this@MainActivity, "Failed to download Facebook video: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun downloadDirectStream(streamUrl: String, customFileName: String, displayName: String) {
        startDownload(streamUrl, customFileName, "video/*")
    }

    /**
     * Appends a full-width button to layoutStreams that starts a download only when tapped. Each
     * button captures its own URL, name and type.
     */
    internal fun addStreamButton(title: String, streamUrl: String, customFileName: String, mimeType: String) {
        val btn = MaterialButton(this).apply {
            text = "⬇️ $title"
            isAllCaps = false
            cornerRadius = 12

            setBackgroundColor(android.graphics.Color.parseColor("#334155"))
            setTextColor(android.graphics.Color.WHITE)

            setOnClickListener {
                startDownload(streamUrl, customFileName, mimeType)
            }
        }

        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp.setMargins(0, 0, 0, 14)
        binding.layoutStreams.addView(btn, lp)
    }

    /**
     * On API 33 and up, the notification request is asynchronous and does not stop the download.
     * On API 28 and below, a missing storage permission stops it, so the user must tap again after
     * granting.
     */
    private fun startDownload(streamUrl: String, customFileName: String, mimeType: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 101)
            }
        }

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), 102)
                Toast.makeText(this, "Please grant Storage Permission and try again", Toast.LENGTH_LONG).show()
                return
            }
        }

        // The service receives the URL, FILE_NAME and MIME_TYPE extras.
        val serviceIntent = Intent(this, DownloadService::class.java).apply {
            putExtra("URL", streamUrl)
            putExtra("FILE_NAME", customFileName)
            putExtra("MIME_TYPE", mimeType)
        }

        startForegroundService(serviceIntent)

        Toast.makeText(this, "🚀 Download started! Check your notification panel.", Toast.LENGTH_LONG).show()
    }

    /**
     * Replaces every character outside letters, digits, dot and hyphen with an underscore, then
     * cuts the result to 50 characters. For example, "Über Mix #1" gives "_ber_Mix__1".
     */
    internal fun cleanFileName(name: String): String {
        return name.replace("[^a-zA-Z0-9.-]".toRegex(), "_").take(50)
    }

    private fun playMediaFromPlaylist(position: Int) {
        val item = playlistAdapter.items[position]
        mediaController?.let { controller ->
            // The queue is rebuilt from the playlist, since a video played from its card replaces
            // the queue, so the position picks the tapped row's stream.
            val mediaItems = playlistAdapter.items.map {
                MediaItem.Builder()
                    .setUri(it.streamUrl)
                    .setMediaMetadata(MediaMetadata.Builder().setTitle(it.title).setArtist(it.author).build())
                    .build()
            }
            // Starts at the tapped row's index. TIME_UNSET starts that item at its default
            // position.
            controller.setMediaItems(mediaItems, position, androidx.media3.common.C.TIME_UNSET)
            controller.prepare()
            controller.play()
            Toast.makeText(this, "▶ Playing: ${item.title}", Toast.LENGTH_SHORT).show()
        } ?: run {
            Toast.makeText(this, "Player is still connecting...", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Requests the init endpoint with the app version and shows at most one dialog, with
     * maintenance taking precedence over an update notice.
     */
    private fun checkRemoteConfigAndUpdates() {
        lifecycleScope.launch(Dispatchers.IO) {
            // Network and JSON errors are ignored, and no dialog appears.
            try {
                val request = Request.Builder()
                    .url("$BASE_API_URL?action=init&version=$APP_VERSION")
                    .build()

                httpClient.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        val respStr = response.body?.string() ?: ""
                        if (respStr.isNotEmpty()) {
                            val json = JSONObject(respStr)

                            val maintenance = json.optBoolean("maintenance", false)
                            val maintenanceMsg = json.optString("maintenance_msg", "Server is under maintenance.")

                            val updateAvailable = json.optBoolean("update", false)
                            // Defaults to the current version, so an update flag without a version
                            // field shows no dialog.
                            val latestVersion = json.optString("version", APP_VERSION)
                            val updateMsg = json.optString("update_msg", "A new version of YouTSana is available. Please update from Telegram.")
                            val forceUpdate = json.optBoolean("force_update", false)
                            val updateUrl = json.optString("update_url", "https://updates.example/app")

                            withContext(Dispatchers.Main) {
                                if (maintenance) {
                                    showMaintenanceDialog(maintenanceMsg)
                                } else if (updateAvailable && latestVersion != APP_VERSION) {
                                    showUpdateDialog(updateMsg, updateUrl, forceUpdate)
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * A forced update cannot be dismissed with back or an outside tap and has no Later button. Its
     * button opens the URL and then finishes the activity, even if no app could open the URL.
     */
    internal fun showUpdateDialog(message: String, url: String, force: Boolean) {
        val builder = AlertDialog.Builder(this)
            .setTitle("🚀 New Update Available!")
            .setMessage(message)
            .setPositiveButton("Download APK") { _, _ ->
                try {
                    // ACTION_VIEW lets the system choose a handler for the URL. Failures to start
                    // it are swallowed.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                } catch (e: Exception) {
                }
                if (force) finish()
            }

        if (force) {
            builder.setCancelable(false)
        } else {
            builder.setNegativeButton("Later", null)
        }
        builder.show()
    }

    /**
     * Cannot be dismissed; its only button finishes the activity.
     */
    internal fun showMaintenanceDialog(message: String) {
        AlertDialog.Builder(this)
            .setTitle("⚠️ Maintenance")
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton("Close App") { _, _ ->
                finish()
            }
            .show()
    }

    /**
     * Maps currentTab to a platform label (0 youtube, 1 facebook, 2 tiktok, otherwise any) and
     * posts it with a fixed title. The call is fire-and-forget, and failures are ignored.
     */
    private fun trackDownloadEvent() {
        val platformStr = when (currentTab) {
            0 -> "youtube"
            1 -> "facebook"
            2 -> "tiktok"
            else -> "any"
        }

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val jsonReq = """{"platform":"$platformStr","title":"Media File"}""".toRequestBody("application/json".toMediaTypeOrNull())
                val request = Request.Builder()
                    .url("$BASE_API_URL?action=track_download")
                    .post(jsonReq)
                    .build()
                // The response is not read; only sending the request matters here.
                httpClient.newCall(request).execute()
            } catch (e: Exception) {
            }
        }
    }
}
