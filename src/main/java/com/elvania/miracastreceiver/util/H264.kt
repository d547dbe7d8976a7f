package com.elvania.miracastreceiver.util

/** Helpers for reading what an H.264 Annex-B stream (or access unit) holds. */
object H264 {

    /**
     * Extracts the SPS (nal type 7) and PPS (nal type 8) NAL units, each
     * returned with a four-byte start code in front.
     */
    fun parameterSets(annexB: ByteArray): Pair<ByteArray?, ByteArray?> {
        var sps: ByteArray? = null
        var pps: ByteArray? = null
        var start = -1
        var i = 0
        fun closeNal(end: Int) {
            // The low five header bits are nal_unit_type.
            val type = annexB[start].toInt() and 0x1F
            // Only the first SPS and PPS found are kept.
            if ((type == 7 && sps == null) || (type == 8 && pps == null)) {
                // The new array starts zeroed, so setting byte 3 gives a 00 00 00 01 prefix: a
                // 10-byte NAL comes back as 14 bytes.
                val nal = ByteArray(end - start + 4)
                nal[3] = 1
                System.arraycopy(annexB, start, nal, 4, end - start)
                if (type == 7) sps = nal else pps = nal
            }
        }
        while (i + 3 <= annexB.size) {
            val code3 = annexB[i].toInt() == 0 && annexB[i + 1].toInt() == 0 && annexB[i + 2].toInt() == 1
            // Without this check, 00 00 00 01 would only match as a three-byte code one byte
            // later, and its leading zero would stay on the end of the previous NAL.
            val code4 = i + 4 <= annexB.size &&
                annexB[i].toInt() == 0 && annexB[i + 1].toInt() == 0 &&
                annexB[i + 2].toInt() == 0 && annexB[i + 3].toInt() == 1
            if (code3 || code4) {
                if (start >= 0) closeNal(i)
                start = i + if (code4) 4 else 3
                i = start
            } else {
                i++
            }
        }
        // The last NAL runs to the end of the buffer; a start code with nothing after it yields
        // nothing.
        if (start >= 0 && start < annexB.size) closeNal(annexB.size)
        return sps to pps
    }

    /**
     * Whether a NAL unit behind a three-byte start code is an IDR slice
     * (nal type 5).
     */
    fun hasIdr(annexB: ByteArray): Boolean {
        var i = 0
        // Stops one short so the header byte at i + 3 always exists.
        while (i + 3 < annexB.size) {
            val code3 = annexB[i].toInt() == 0 && annexB[i + 1].toInt() == 0 && annexB[i + 2].toInt() == 1
            // A four-byte start code matches here one byte in, through its last three bytes.
            if (!code3) { i++; continue }
            if ((annexB[i + 3].toInt() and 0x1F) == 5) return true
            i += 3
        }
        return false
    }

    /** Calls [action] with the start and end of each NAL unit after its start code. */
    private inline fun forEachNal(data: ByteArray, action: (start: Int, end: Int) -> Unit) {
        var start = -1
        var i = 0
        while (i + 3 <= data.size) {
            val code3 = data[i].toInt() == 0 && data[i + 1].toInt() == 0 && data[i + 2].toInt() == 1
            val code4 = i + 4 <= data.size &&
                data[i].toInt() == 0 && data[i + 1].toInt() == 0 &&
                data[i + 2].toInt() == 0 && data[i + 3].toInt() == 1
            if (code3 || code4) {
                if (start >= 0) action(start, i)
                i += if (code4) 4 else 3
                start = i
            } else {
                i++
            }
        }
        // The last NAL ends at the end of the data.
        if (start >= 0 && start < data.size) action(start, data.size)
    }
}
