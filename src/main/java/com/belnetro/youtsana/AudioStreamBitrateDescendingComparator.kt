/*
 * Orders AudioStream values from highest to lowest averageBitrate by comparing b against a.
 */
package com.belnetro.youtsana

import org.schabi.newpipe.extractor.stream.AudioStream
import java.util.Comparator

class AudioStreamBitrateDescendingComparator : Comparator<AudioStream> {
    override fun compare(a: AudioStream, b: AudioStream): Int {
        return b.averageBitrate.compareTo(a.averageBitrate)
    }
}
