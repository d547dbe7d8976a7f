/*
 * Checks that H264.parameterSets finds the first SPS (0x67) and the first PPS (0x68) behind either
 * start-code length and returns each with a four-byte start code. It also checks that hasIdr needs
 * an IDR slice (0x65); a non-IDR slice (0x41) is not enough.
 */
package com.elvania.miracastreceiver.util

import org.junit.Assert.*
import org.junit.Test

class H264Test {

    private fun b(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    @Test
    fun parameterSetsAndIdrBehindThreeAndFourByteStartCodes() {
        val sps = b(0x67, 0x42, 0x00, 0x1f)
        val pps = b(0x68, 0xce, 0x3c, 0x80)
        val au = b(0, 0, 0, 1) + sps + b(0, 0, 1) + pps + b(0, 0, 0, 1, 0x65, 0x88) + b(0, 0, 1, 0x67, 1)
        val (s, p) = H264.parameterSets(au)
        assertArrayEquals(b(0, 0, 0, 1) + sps, s)
        assertArrayEquals(b(0, 0, 0, 1) + pps, p)
        // A start code with no NAL unit after it yields neither set.
        assertEquals(null to null, H264.parameterSets(b(0, 0, 1)))
        assertTrue(H264.hasIdr(au))
        assertFalse(H264.hasIdr(b(0, 0, 0, 1) + sps + b(0, 0, 1, 0x41, 0x9a)))
    }
}
