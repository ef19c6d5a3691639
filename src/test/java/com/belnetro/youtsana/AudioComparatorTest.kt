/*
 * Checks that both comparators order four streams by bitrate from highest to lowest and rate the
 * two 160 streams as equal.
 */
package com.belnetro.youtsana

import org.junit.Assert.assertEquals
import org.junit.Test
import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.stream.AudioStream

class AudioComparatorTest {
    /**
     * Indexes 1 and 3 both hold 160, which gives the tie case.
     */
    private val streams = listOf(64, 160, 128, 160).map { AudioStream("https://media.example/$it", MediaFormat.M4A, it) }

    @Test
    fun bothComparatorsPutHighestBitrateFirst() {
        for (comparator in listOf(AudioBitrateDescendingComparator(), AudioStreamBitrateDescendingComparator())) {
            assertEquals(listOf(160, 160, 128, 64), streams.sortedWith(comparator).map { it.averageBitrate })
            assertEquals(0, comparator.compare(streams[1], streams[3]))
        }
    }
}
