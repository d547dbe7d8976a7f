package com.elvania.miracastreceiver.util

import android.media.AudioTrack
import android.os.Build
import android.os.SystemClock
import timber.log.Timber
import kotlin.collections.ArrayDeque

/**
 * Jitter absorber that feeds a [PcmTrack] from a plain Java thread.
 *
 * Incoming PCM is queued; the track is only fed once [targetMs] of audio
 * has gathered. When the track runs dry the reserve grows by
 * [STEP_UP_MS] (up to [MAX_TARGET_MS]) and is gathered again before
 * playing on; after [CALM_MS] without running dry it shrinks by
 * [STEP_DOWN_MS] (down to [MIN_TARGET_MS]). Pieces arriving while the
 * queue already holds more than the reserve plus [SLACK_MS] are dropped.
 */
class JitterTrack(
    private val rate: Int,
    channels: Int,
    private val name: String,
) {
    // 16 bits per sample.
    private val frameBytes = channels * 2
    private val lock = Object()
    private val queue = ArrayDeque<ByteArray>()
    private var queuedBytes = 0L
    private var open = true

    /**
     * Multiplies before dividing to keep precision, in Long. At 48000 Hz stereo, 80 ms is
     * 48000*80/1000*4 = 15360 bytes.
     */
    private fun bytes(ms: Int) = rate.toLong() * ms / 1000 * frameBytes

    private var received = 0L
    private var since = SystemClock.elapsedRealtime()

    // Times the track has run dry.
    @Volatile var refills = 0; private set
    private var skipped = 0

    // Audio gathered in the queue before the track is fed, in ms.
    @Volatile var targetMs = MIN_TARGET_MS; private set

    /** Queues [length] bytes of PCM. Drops the piece when the queue is
     *  already past the reserve plus [SLACK_MS]. */
    fun write(pcm: ByteArray, length: Int = pcm.size) {
        synchronized(lock) {
            if (!open) return
            // The size is checked before this piece is added, so the queue can exceed the limit by
            // one piece.
            if (queuedBytes > bytes(targetMs + SLACK_MS)) {
                skipped++
                return
            }
            // A full array is queued without a copy, so the caller must not change it afterwards.
            queue.addLast(if (length == pcm.size) pcm else pcm.copyOf(length))
            queuedBytes += length
            received += length
            val now = SystemClock.elapsedRealtime()
            if (now - since >= 10000L) {
                // Percent of real time: at 48000 Hz stereo, 1,920,000 bytes in 10000 ms gives
                // 1,920,000*100000/192000/10000 = 100.
                Timber.i("$name sound: received ${received * 100_000 / bytes(1000) / (now - since)}% of real time in " +
                    "${now - since} ms, ran dry $refills times, skipped $skipped, reserve $targetMs ms")
                since = now
                received = 0
            }
            lock.notifyAll()
        }
    }

    private fun newTrack(): AudioTrack {
        // The track buffer holds at least TRACK_MS of audio.
        val size = maxOf(PcmTrack.minBuffer(rate, frameBytes / 2), bytes(TRACK_MS).toInt())
        val track = PcmTrack.create(rate, frameBytes / 2, size)
        Timber.i("$name sound: ${rate}Hz x${frameBytes / 2}, track ${size * 1000L / (frameBytes * rate)} ms")
        return track
    }

    /** Waits until the queue holds [targetMs]; false once released. */
    private fun fill(): Boolean {
        synchronized(lock) {
            // The timed wait rechecks open and the fill level at least every 100 ms.
            while (open && queuedBytes < bytes(targetMs)) lock.wait(100)
            return open
        }
    }

    /** Next piece to feed, and whether the wait before it had run dry. */
    private fun take(): Pair<ByteArray, Boolean>? {
        synchronized(lock) {
            var dry = false
            // Having to wait on an empty queue counts as running dry.
            while (open && queue.isEmpty()) {
                dry = true
                lock.wait(100)
            }
            if (!open) return null
            val piece = queue.removeFirst()
            queuedBytes -= piece.size
            return piece to dry
        }
    }

    /**
     * underrunCount exists from API 24 only; below it, the empty-queue signal is all there is.
     */
    private fun silences(track: AudioTrack): Int? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) track.underrunCount else null

    private fun play() {
        val track = try {
            newTrack()
        } catch (e: Exception) {
            Timber.e(e, "$name sound: no audio output")
            return
        }
        try {
            track.play()
            if (!fill()) return
            var previous = silences(track)
            var calmSince = SystemClock.elapsedRealtime()
            while (true) {
                val piece = take() ?: break
                var dry = piece.second
                track.write(piece.first, 0, piece.first.size)
                val now = SystemClock.elapsedRealtime()
                val underruns = silences(track)
                // Where the track counts underruns, that count decides.
                if (underruns != null) dry = underruns > (previous ?: 0)
                // The piece is already written; grow the reserve and gather it again before
                // feeding more.
                if (dry) {
                    refills++
                    targetMs = minOf(MAX_TARGET_MS, targetMs + STEP_UP_MS)
                    Timber.i("$name sound: ran dry ($refills times), reserve now $targetMs ms")
                    if (!fill()) break
                    // Take a new baseline so underruns during the refill wait are not counted
                    // again.
                    previous = silences(track)
                    calmSince = now
                    continue
                }
                // The reserve relaxes once the track stays fed.
                if (now - calmSince > CALM_MS && targetMs > MIN_TARGET_MS) {
                    targetMs = maxOf(MIN_TARGET_MS, targetMs - STEP_DOWN_MS)
                    calmSince = now
                }
                // This write's count is the baseline for the next write.
                previous = underruns
            }
        } catch (e: Exception) {
            Timber.w("$name sound: ${e.message}")
        } finally {
            if (refills > 0 || skipped > 0) Timber.i("$name sound: ran dry $refills times, skipped $skipped pieces")
            // stop() can throw on a track in a bad state; release() must still run.
            runCatching { track.stop() }
            track.release()
        }
    }

    fun release() {
        synchronized(lock) {
            open = false
            queue.clear()
            queuedBytes = 0
            lock.notifyAll()
        }
        // The join is bounded, because the play thread may be blocked inside track.write.
        thread.join(500)
    }

    /**
     * Declared last on purpose: initializers run in order, so play() starts only after lock, queue
     * and the other fields exist.
     */
    private val thread = Thread(::play, "$name-sound").also { it.start() }

    companion object {
        private const val STEP_UP_MS = 40
        private const val STEP_DOWN_MS = 20
        const val MAX_TARGET_MS = 300

        private const val TRACK_MS = 60

        private const val SLACK_MS = 120
        const val MIN_TARGET_MS = 80
        private const val CALM_MS = 30_000L
    }
}
