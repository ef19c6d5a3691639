/* Stand-in for the NewPipe extractor library: see ../Extractor.kt. */
package org.schabi.newpipe.extractor.stream

import org.schabi.newpipe.extractor.Image
import org.schabi.newpipe.extractor.InfoItem
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.StreamingService

class StreamInfoItem(url: String, name: String?, thumbnails: List<Image>, val duration: Long, val uploaderName: String?,
                     val viewCount: Long) : InfoItem(url, name, thumbnails)

class VideoStream(val content: String, val format: MediaFormat?, val resolution: String, val isVideoOnly: Boolean)

class AudioStream(val content: String, val format: MediaFormat?, val averageBitrate: Int)

class StreamInfo(val name: String, val uploaderName: String, val duration: Long, val thumbnails: List<Image>,
                 val videoStreams: List<VideoStream>, val videoOnlyStreams: List<VideoStream>, val audioStreams: List<AudioStream>) {
    companion object {
        /**
         * Looks the link up in the local catalogue, where NewPipe's getInfo fetches the video page
         * over the network.
         */
        @JvmStatic
        fun getInfo(service: StreamingService, url: String): StreamInfo = service.stream(url)
    }
}
