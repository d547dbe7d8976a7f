package com.elvania.miracastreceiver.miracast

import java.nio.ByteBuffer
import kotlin.math.abs

/**
 * Builds RTCP compound packets (RR + SDES CNAME) to send back to the media source in
 * response to received media.
 *
 * Thread safety: report() and onPacket() both touch the shared sequence-tracking state,
 * which is guarded by [lock].
 */
class ReceptionReport(private val ourSsrc: Int, private val cname: String) {

    private val lock = Any()
    private var started = false
    private var sourceSsrc = 0
    private var baseSeq = 0
    private var maxSeq = 0
    private var cycles = 0L            // accumulated 65536 * wraparounds
    private var received = 0L          // total packets received
    private var expectedPrior = 0L
    private var receivedPrior = 0L
    private var jitter = 0.0
    private var transit = 0L

    /**
     * Record an RTP packet we received. [rtpTimestamp] must be in the stream's clock units.
     * Returns the number of packets counted before this one.
     */
    fun onPacket(seq: Int, rtpTimestamp: Long, ssrc: Int, arrival: Long): Long {
        synchronized(lock) {
            val seq16 = seq and 0xFFFF
            // A new SSRC restarts all counters for that source.
            if (!started || ssrc != sourceSsrc) {
                started = true
                sourceSsrc = ssrc
                baseSeq = seq16
                maxSeq = seq16
                cycles = 0
                received = 0
                expectedPrior = 0
                receivedPrior = 0
                jitter = 0.0
                transit = arrival - rtpTimestamp
            } else {
                // Masking makes delta the forward distance in 0..65535. A duplicate (0) or an
                // older or far-jumped packet leaves maxSeq alone but still counts as received.
                val delta = (seq16 - maxSeq) and 0xFFFF
                if (delta in 1..(MAX_DROPOUT - 1)) {
                    // Example: maxSeq 65535 and seq 2 give delta 3 with seq below maxSeq, so one
                    // wrap is added.
                    if (seq16 < maxSeq) cycles += 0x10000  // sequence wrapped
                    maxSeq = seq16
                }
                // RFC 3550 interarrival jitter.
                val t = arrival - rtpTimestamp
                val d = abs(t - transit)
                transit = t
                jitter += (d - jitter) / 16.0
            }
            return received++
        }
    }

    /** Build an RR+SDES compound packet, or null if we haven't seen any media yet. */
    fun report(): ByteArray? {
        synchronized(lock) {
            if (!started) return null

            val extHighestSeq = cycles + maxSeq
            val expected = extHighestSeq - baseSeq + 1
            // Duplicates can push received above expected, so the value may be negative. It is
            // clamped to the signed 24-bit field.
            val cumLost = (expected - received).coerceIn(-0x800000L, 0x7FFFFFL)
            val expectedInterval = expected - expectedPrior
            val receivedInterval = received - receivedPrior
            expectedPrior = expected
            receivedPrior = received
            val lostInterval = expectedInterval - receivedInterval
            // 8-bit fixed-point fraction: 10 lost of 40 expected gives (10 shl 8) / 40 = 64.
            val fractionLost = if (expectedInterval > 0 && lostInterval > 0) {
                ((lostInterval shl 8) / expectedInterval).toInt().coerceAtMost(255)
            } else 0

            // The item length is one byte, so CNAME is cut to 255 bytes.
            val cnameBytes = cname.toByteArray(Charsets.US_ASCII).take(255).toByteArray()
            val sdesItemLen = 2 + cnameBytes.size
            // SDES item block: SSRC(4) + items + END(1) + pad to 4.
            val sdesPayloadLen = 4 + sdesItemLen + 1
            val sdesTotalLen = (sdesPayloadLen + 3) / 4 * 4   // padded length
            // Length field counts the header word too, in 32-bit words minus one.
            val sdesLenWords = (sdesTotalLen + 4) / 4 - 1

            // RR: header(4) + SSRC(4) + one report block(24)
            val size = (4 + 4 + 24) + (4 + sdesTotalLen)
            // allocate() zero-fills the buffer, which supplies the END byte and padding unwritten.
            // Its default big-endian order matches network order.
            val buf = ByteBuffer.allocate(size)

            // --- RR --- (V=2, RC=1, PT=201)
            buf.put(0x81.toByte()).put(201.toByte()).putShort(7) // (8-1) words
            buf.putInt(ourSsrc)
            // report block
            buf.putInt(sourceSsrc)
            buf.putInt(((fractionLost shl 24) or (cumLost.toInt() and 0xFFFFFF)))
            buf.putInt(extHighestSeq.toInt())
            buf.putInt(jitter.toLong().toInt())
            buf.putInt(0) // LSR
            buf.putInt(0) // DLSR

            // --- SDES --- (V=2, SC=1, PT=202)
            buf.put(0x81.toByte()).put(202.toByte()).putShort(sdesLenWords.toShort())
            buf.putInt(ourSsrc)
            buf.put(1.toByte()).put(cnameBytes.size.toByte()).put(cnameBytes) // CNAME item
            // ends item with >=1 zero byte; remaining padding is zeros
            return buf.array()
        }
    }

    private companion object {
        const val MAX_DROPOUT = 3000
    }
}
