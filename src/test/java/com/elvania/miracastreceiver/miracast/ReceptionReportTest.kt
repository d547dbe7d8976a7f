/*
 * Checks the reception report built from a packet stream, traced through the fixed offsets of its
 * bytes. It covers loss across a sequence wrap, the name item that follows, a report with nothing
 * new, and how a change of source resets the counts.
 */
package com.elvania.miracastreceiver.miracast

import java.nio.ByteBuffer
import org.junit.Assert.*
import org.junit.Test

class ReceptionReportTest {

    @Test
    fun reportCarriesLossWrapAndCname() {
        val rr = ReceptionReport(0x11223344, "edu")
        // Before any packet there is nothing to report, so report() gives null.
        assertNull(rr.report())
        // 65534, 65535, then 2 after the wrap: 0 and 1 are lost
        for (seq in intArrayOf(65534, 65535, 2)) rr.onPacket(seq, seq * 10L, 0x55667788, seq * 10L + 5)
        val r = rr.report()!!
        val b = ByteBuffer.wrap(r)
        // The report holds two packets. The first takes bytes 0 to 31 and the second starts at
        // offset 32, so 48 bytes in all.
        assertEquals(48, r.size)
        assertEquals(0x81C90007.toInt(), b.getInt(0))
        assertEquals(0x11223344, b.getInt(4))
        assertEquals(0x55667788, b.getInt(8))
        // From 65534 through 2 there are 5 expected packets and 3 arrived, so 2 are lost. Then 2 *
        // 256 / 5 truncates to 102 in the top byte, and the cumulative count of 2 sits in the low
        // bits.
        assertEquals((102 shl 24) or 2, b.getInt(12))
        // The extended highest sequence is one wrap of 65536 plus the last sequence 2, which gives
        // 65538.
        assertEquals(65538, b.getInt(16))
        assertEquals(0, b.getInt(20))
        assertEquals(0x81CA0003.toInt(), b.getInt(32))
        assertEquals(0x11223344, b.getInt(36))
        // The length byte 3 matches the three letters of the name. The zeros pad the item out to a
        // four-byte boundary.
        assertArrayEquals(byteArrayOf(1, 3, 'e'.code.toByte(), 'd'.code.toByte(), 'u'.code.toByte(), 0, 0, 0), r.copyOfRange(40, 48))
        // nothing lost since the last report
        assertEquals(2, ByteBuffer.wrap(rr.report()!!).getInt(12))
        // a new source restarts the counts; a duplicate makes the loss -1
        rr.onPacket(7, 0, 9, 0)
        rr.onPacket(7, 0, 9, 0)
        val n = ByteBuffer.wrap(rr.report()!!)
        assertEquals(9, n.getInt(8))
        // A loss of -1 shows as 0xFFFFFF in the low 24 bits, with a fraction byte of 0.
        assertEquals(0xFFFFFF, n.getInt(12))
        // The new source has not wrapped yet, so the extended highest sequence is just its
        // sequence 7.
        assertEquals(7, n.getInt(16))
    }
}
