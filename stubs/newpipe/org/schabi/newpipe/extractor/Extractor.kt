/*
 * Stand-in for the NewPipe extractor library (org.schabi.newpipe.extractor), which no registry here
 * serves: only the members the app calls. The YouTube site behind it can't be reached, so
 * ServiceList.YouTube answers from catalogue.json beside this file; its media and thumbnail URLs are
 * served by the stand-in server of stubs/host.
 */
package org.schabi.newpipe.extractor

import org.json.JSONArray
import org.json.JSONObject
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandler
import org.schabi.newpipe.extractor.linkhandler.SearchQueryHandlerFactory
import org.schabi.newpipe.extractor.stream.AudioStream
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem
import org.schabi.newpipe.extractor.stream.VideoStream

/** Where the next page of a list starts: here, the index of its first item. */
class Page(val id: String)

class Image(val url: String)

enum class MediaFormat { MPEG_4, WEBM, M4A, WEBMA }

abstract class InfoItem(val url: String, val name: String?, val thumbnails: List<Image>)

interface ListExtractor {
    class InfoItemsPage<T>(val items: List<T>, val nextPage: Page?)
}

object ServiceList {
    @JvmField
    val YouTube = StreamingService(ServiceList::class.java.getResourceAsStream("catalogue.json")!!.reader().readText())
}

/** The YouTube service, answering from its catalogue. */
class StreamingService(catalogueJson: String) {
    private val catalogue = JSONObject(catalogueJson)
    private val videos = catalogue.getJSONArray("videos").let { list -> (0 until list.length()).map { list.getJSONObject(it) } }
    private val pageSize = catalogue.getInt("pageSize")

    val searchQHFactory = SearchQueryHandlerFactory()

    /** A video matches when each word of the query stands in its title or uploader. */
    fun search(query: SearchQueryHandler, page: Page?): ListExtractor.InfoItemsPage<InfoItem> {
        val words = query.searchString.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val matches = videos.filter { video ->
            val text = (video.getString("title") + " " + video.getString("uploader")).lowercase()
            words.all { text.contains(it) }
        }
        val start = page?.id?.toInt() ?: 0
        val end = minOf(start + pageSize, matches.size)
        val items = matches.subList(minOf(start, end), end).map { video ->
            StreamInfoItem(watchUrl(video.getString("id")), video.getString("title"), thumbnails(video), video.getLong("duration"),
                video.getString("uploader"), video.getLong("views"))
        }
        return ListExtractor.InfoItemsPage(items, if (end < matches.size) Page(end.toString()) else null)
    }

    /** Reads the id from a watch?v= or youtu.be/ link; an id the catalogue lacks throws. */
    fun stream(url: String): StreamInfo {
        val id = when {
            url.contains("watch?v=") -> url.substringAfter("watch?v=").substringBefore("&")
            url.contains("youtu.be/") -> url.substringAfter("youtu.be/").substringBefore("?").substringBefore("/")
            else -> throw IllegalArgumentException("Not a YouTube video link: $url")
        }
        val video = videos.firstOrNull { it.getString("id") == id } ?: throw IllegalStateException("Video unavailable: $id")
        val media = "https://media.example/yt/$id"
        val muxed = strings(video.getJSONArray("muxed")).map { VideoStream("$media/$it.mp4", MediaFormat.MPEG_4, it, false) }
        val videoOnly = strings(video.getJSONArray("videoOnly")).map { VideoStream("$media/$it-video.webm", MediaFormat.WEBM, it, true) }
        val audio = strings(video.getJSONArray("audio")).map {
            val (format, kbps) = it.split("/")
            AudioStream("$media/$kbps.${format.lowercase()}", MediaFormat.valueOf(format), kbps.toInt())
        }
        return StreamInfo(video.getString("title"), video.getString("uploader"), video.getLong("duration"), thumbnails(video),
            muxed, videoOnly, audio)
    }

    private fun watchUrl(id: String) = "https://www.youtube.com/watch?v=$id"
    private fun thumbnails(video: JSONObject) = listOf(Image("https://media.example/yt/${video.getString("id")}/thumb.png"))
    private fun strings(array: JSONArray) = (0 until array.length()).map { array.getString(it) }
}
