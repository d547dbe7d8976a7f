/*
 * Checks that JitterTrack holds PCM back until its reserve is full, then plays the queued bytes in
 * order, and that release stops its playback thread, which is named after the tag with "-sound"
 * appended.
 */
package com.elvania.miracastreceiver.util

import java.io.ByteArrayOutputStream
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack

@RunWith(RobolectricTestRunner::class)
class JitterTrackTest {

    @Test
    fun queuedPcmIsPlayedOnceTheReserveGathersAndReleaseEndsTheThread() {
        val heard = ByteArrayOutputStream()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> synchronized(heard) { heard.write(data) } }
        // 8000 Hz mono: the 80 ms reserve is 1280 bytes
        val track = JitterTrack(8000, 1, "prueba")
        // 640 bytes is half of the 1,280-byte reserve, so nothing may be heard after the first
        // write alone.
        val pcm = ByteArray(640) { it.toByte() }
        track.write(pcm)
        Thread.sleep(200)
        assertEquals(0, synchronized(heard) { heard.size() })
        track.write(pcm.copyOf())
        val end = System.currentTimeMillis() + 5000
        // Polls for up to 5 seconds until both 640-byte writes, 1,280 bytes in all, have reached
        // the shadow track.
        while (synchronized(heard) { heard.size() } < 1280 && System.currentTimeMillis() < end) Thread.sleep(10)
        assertArrayEquals(pcm + pcm, synchronized(heard) { heard.toByteArray() })
        track.release()
        assertTrue(Thread.getAllStackTraces().keys.none { it.name == "prueba-sound" && it.isAlive })
    }
}
