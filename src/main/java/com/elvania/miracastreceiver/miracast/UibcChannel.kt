package com.elvania.miracastreceiver.miracast

import android.view.MotionEvent
import android.view.View
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import kotlin.math.roundToInt
import timber.log.Timber

/**
 * UIBC back channel: carries touch from the Android surface back to the sender.
 *
 * Two packet families are supported:
 *  - generic UIBC, enumerating touch points;
 *  - HIDC, sending a HID multi-touch report descriptor followed by input reports.
 */
object UibcChannel {

    private const val CATEGORY_GENERIC = 0
    private const val CATEGORY_HIDC = 1

    private const val GENERIC_TOUCH_DOWN = 0
    private const val GENERIC_TOUCH_UP = 1
    private const val GENERIC_TOUCH_MOVE = 2

    private const val HID_PATH_USB = 1
    private const val HID_TYPE_MULTI_TOUCH = 3
    private const val HID_USAGE_INPUT_REPORT = 0
    private const val HID_USAGE_REPORT_DESCRIPTOR = 1
    private const val TOUCH_REPORT_ID = 1
    private const val TOUCH_FEATURE_ID = 2
    private const val MAX_CONTACTS = 5
    private const val LOGICAL_MAX = 32767
    private const val PHYSICAL_WIDTH = 16600
    private const val PHYSICAL_HEIGHT = 9340

    private val writer = Executors.newSingleThreadExecutor()

    @Volatile private var out: OutputStream? = null
    @Volatile private var socket: Socket? = null
    @Volatile private var hidc = true
    @Volatile private var videoWidth = 1920
    @Volatile private var videoHeight = 1080

    private val contacts = Array(MAX_CONTACTS) { Contact() }

    val active: Boolean get() = out != null

    fun open(host: String, port: Int, useHidc: Boolean, width: Int, height: Int) {
        // All socket setup and writes run on the one writer thread. This keeps packets in order
        // and stops closeNow from racing a write.
        writer.execute {
            closeNow()
            try {
                val s = Socket()
                s.tcpNoDelay = true
                // The connect attempt gives up after 1.5 s, and the catch leaves the channel
                // inactive.
                s.connect(InetSocketAddress(host, port), 1_500)
                socket = s
                hidc = useHidc
                videoWidth = width
                videoHeight = height
                contacts.forEach { it.id = -1 }
                // out is set last, so active turns true only once the socket, mode, size and
                // contact table are ready.
                out = s.getOutputStream()
                Timber.i("UIBC connected to $host:$port (${if (useHidc) "HIDC" else "generic"})")
                // The report descriptor goes before any input report. The second message carries
                // feature report 2 with the contact maximum.
                if (useHidc) {
                    sendHidc(HID_USAGE_REPORT_DESCRIPTOR, touchDescriptor())
                    sendHidc(HID_USAGE_INPUT_REPORT, byteArrayOf(TOUCH_FEATURE_ID.toByte(), MAX_CONTACTS.toByte()))
                }
            } catch (e: Exception) {
                Timber.w("UIBC: could not connect to $host:$port (${e.message})")
                closeNow()
            }
        }
    }

    fun close() {
        writer.execute { closeNow() }
    }

    private fun closeNow() {
        // out is cleared first, so queued sends see the channel as inactive.
        out = null
        runCatching { socket?.close() }
        socket = null
    }

    /** Forward an Android touch event. Returns false when the channel is inactive, true otherwise. */
    fun onTouch(view: View, event: MotionEvent): Boolean {
        // A zero-sized view is rejected before dividing by its width or height.
        if (!active || view.width <= 0 || view.height <= 0) return false

        val indices = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN,
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> listOf(event.actionIndex)
            MotionEvent.ACTION_MOVE -> (0 until event.pointerCount).toList()
            // A cancel is sent as an up for every pointer.
            MotionEvent.ACTION_CANCEL -> (0 until event.pointerCount).toList()
            else -> return true
        }
        val type = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> GENERIC_TOUCH_DOWN
            MotionEvent.ACTION_MOVE -> GENERIC_TOUCH_MOVE
            else -> GENERIC_TOUCH_UP
        }
        // Pointer data is copied here, because the writer thread runs after this event's dispatch
        // has finished.
        val ids = IntArray(indices.size) { event.getPointerId(indices[it]) }
        val xs = FloatArray(indices.size) { (event.getX(indices[it]) / view.width).coerceIn(0f, 1f) }
        val ys = FloatArray(indices.size) { (event.getY(indices[it]) / view.height).coerceIn(0f, 1f) }
        writer.execute { sendTouch(type, ids, xs, ys) }
        return true
    }

    private fun sendTouch(type: Int, ids: IntArray, xs: FloatArray, ys: FloatArray) {
        // The channel may have closed after this event was queued.
        if (out == null) return
        if (!hidc) {
            // generic UIBC touch input: pointer count, then id, x, y per pointer
            val count = minOf(ids.size, 10)
            val bodyLen = 1 + count * 5
            val body = ByteArray(bodyLen)
            body[0] = count.toByte()
            for (i in 0 until count) {
                // Scaling by width - 1 keeps the edge in range. With 1920 wide, x = 1.0 becomes
                // 1919, sent big-endian in two bytes.
                val x = (xs[i] * (videoWidth - 1)).roundToInt()
                val y = (ys[i] * (videoHeight - 1)).roundToInt()
                val o = 1 + i * 5
                // Only the low byte of the pointer ID is sent.
                body[o] = ids[i].toByte()
                body[o + 1] = (x shr 8).toByte(); body[o + 2] = x.toByte()
                body[o + 3] = (y shr 8).toByte(); body[o + 4] = y.toByte()
            }
            sendPacket(CATEGORY_GENERIC, byteArrayOf(
                type.toByte(), (bodyLen shr 8).toByte(), bodyLen.toByte()
            ) + body)
            return
        }

        // HIDC: track contacts, then send one multi-touch input report with all active fingers
        for (i in ids.indices) {
            // An existing slot with this pointer ID is reused. A new finger only takes a free slot
            // when it is not lifting. An up for an unknown ID, or a sixth finger, is dropped.
            val c = contacts.firstOrNull { it.id == ids[i] }
                ?: (if (type != GENERIC_TOUCH_UP) contacts.firstOrNull { it.id < 0 } else null)
                ?: continue
            c.id = ids[i]
            // HIDC coordinates are in 0..LOGICAL_MAX. For example, 0.5 * 32767 = 16383.5 rounds to
            // 16384.
            c.x = (xs[i] * LOGICAL_MAX).roundToInt()
            c.y = (ys[i] * LOGICAL_MAX).roundToInt()
            c.down = type != GENERIC_TOUCH_UP
        }

        // Layout is the report ID, then five 6-byte contact slots, then the contact count: 1 + 5 *
        // 6 + 1 = 32 bytes. Slots beyond the active contacts stay zero.
        val report = ByteArray(1 + MAX_CONTACTS * 6 + 1)
        report[0] = TOUCH_REPORT_ID.toByte()
        var n = 0
        for (c in contacts) {
            if (c.id < 0) continue
            val o = 1 + n * 6
            // A lifted contact is reported with both flag bits clear.
            val flags = if (c.down) 0x03 else 0x00 // bit0 tip switch, bit1 in range
            report[o] = flags.toByte()
            report[o + 1] = c.id.toByte()
            // HID report fields are little-endian (low byte first), unlike the big-endian generic
            // and packet headers.
            report[o + 2] = c.x.toByte()
            report[o + 3] = (c.x shr 8).toByte()
            report[o + 4] = c.y.toByte()
            report[o + 5] = (c.y shr 8).toByte()
            n++
        }
        report[report.size - 1] = n.toByte() // contact count

        sendHidc(HID_USAGE_INPUT_REPORT, report)
        // Free released contacts
        for (c in contacts) if (c.id >= 0 && !c.down) c.id = -1
    }

    /** One HIDC message: HIDC header followed by the value. */
    private fun sendHidc(usage: Int, report: ByteArray) {
        // The 5-byte header is path, a type byte, usage, then a big-endian 16-bit value length.
        val body = ByteArray(5 + report.size)
        body[0] = HID_PATH_USB.toByte()
        body[1] = HID_TYPE_MULTI_TOUCH.toByte()
        body[2] = usage.toByte()
        val len = report.size
        body[3] = (len shr 8).toByte()
        body[4] = len.toByte()
        System.arraycopy(report, 0, body, 5, len)
        sendPacket(CATEGORY_HIDC, body)
    }

    private fun sendPacket(category: Int, body: ByteArray) {
        val stream = out ?: return
        // The length includes the 4-byte header. For example, a 51-byte body gives 55.
        val total = 4 + body.size
        val packet = ByteArray(4 + body.size)
        packet[0] = 0x00
        packet[1] = category.toByte()
        packet[2] = (total shr 8).toByte()
        packet[3] = total.toByte()
        System.arraycopy(body, 0, packet, 4, body.size)
        try {
            stream.write(packet)
            stream.flush()
        } catch (e: Exception) {
            Timber.w("UIBC: send failed, closing (${e.message})")
            // After a failed write, later packets are dropped because out is null.
            closeNow()
        }
    }

    /**
     * Each int keeps only its low byte, which is why 16-bit values are passed as two separate
     * bytes.
     */
    private fun bytesOf(vararg ints: Int): ByteArray = ByteArray(ints.size) { ints[it].toByte() }

    /** HID multi-touch report descriptor. */
    private fun touchDescriptor(): ByteArray {
        var d = bytesOf(
            0x05, 0x0D,             // Usage Page (Digitizer)
            0x09, 0x04,             // Usage (Touch Screen)
            0xA1, 0x01,             // Collection (Application)
            0x85, TOUCH_REPORT_ID,  //   Report ID (1)
        )
        for (i in 0 until MAX_CONTACTS) {
            d += bytesOf(
                0x05, 0x0D,         //   Usage Page (Digitizer)
                0x09, 0x22,         //   Usage (Finger)
                0xA1, 0x02,         //   Collection (Logical)
                0x09, 0x42,         //     Usage (Tip Switch)
                0x09, 0x32,         //     Usage (In Range)
                0x15, 0x00,         //     Logical Min (0)
                0x25, 0x01,         //     Logical Max (1)
                0x75, 0x01,         //     Report Size (1)
                0x95, 0x02,         //     Report Count (2)
                0x81, 0x02,         //     Input (Data,Var,Abs)
                0x95, 0x06,         //     Report Count (6, padding)
                0x81, 0x03,         //     Input (Const,Var,Abs)
                0x09, 0x51,         //     Usage (Contact Identifier)
                0x25, 0x0A,         //     Logical Max (10)
                0x75, 0x08,         //     Report Size (8)
                0x95, 0x01,         //     Report Count (1)
                0x81, 0x02,         //     Input (contact id)
                0x05, 0x01,         //     Usage Page (Generic Desktop)
                0x26, (LOGICAL_MAX and 0xFF), (LOGICAL_MAX shr 8), //   Logical Max (32767)
                0x75, 0x10,         //     Report Size (16)
                0x95, 0x01,         //     Report Count (1)
                0x55, 0x0E,         //     Unit Exponent (-2)
                0x65, 0x11,         //     Unit (cm)
                0x35, 0x00,         //     Physical Min (0)
                0x46, (PHYSICAL_WIDTH and 0xFF), (PHYSICAL_WIDTH shr 8), //  Physical Max (X)
                0x09, 0x30,         //     Usage (X)
                0x81, 0x02,         //     Input (Data,Var,Abs,Linear)
                0x46, (PHYSICAL_HEIGHT and 0xFF), (PHYSICAL_HEIGHT shr 8), //  Physical Max (Y)
                0x09, 0x31,         //     Usage (Y)
                0x81, 0x02,         //     Input
                0x55, 0x00,         //     Unit Exponent (0)
                0x65, 0x00,         //     Unit (none)
                0x45, 0x00,         //     Physical Max (0 = disabled)
                0xC0                //   End Collection
            )
        }
        // Contact count input, then contact count maximum feature
        d += bytesOf(
            0x05, 0x0D,             // Usage Page (Digitizer)
            0x09, 0x54,             // Usage (Contact Count)
            0x15, 0x00,             // Logical Min (0)
            0x25, 0x0A,             // Logical Max (10)
            0x75, 0x08,             // Report Size (8)
            0x95, 0x01,             // Report Count (1)
            0x81, 0x02,             // Input
            0x85, TOUCH_FEATURE_ID, // Report ID (2)
            0x09, 0x55,             // Usage (Contact Count Maximum)
            0x15, MAX_CONTACTS,     // Logical Min (5)
            0x25, MAX_CONTACTS,     // Logical Max (5)
            0x75, 0x08,             // Report Size (8)
            0x95, 0x01,             // Report Count (1)
            0xB1, 0x02,             // Feature
            0xC0                    // End Collection
        )
        return d
    }

    private class Contact(
        var id: Int = -1,
        var x: Int = 0,
        var y: Int = 0,
        var down: Boolean = false
    )
}
