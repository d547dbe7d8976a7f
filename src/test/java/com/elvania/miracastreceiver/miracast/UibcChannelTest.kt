/*
 * Drives the back channel against a local socket, taking the sender's side and reading what it
 * receives. In HIDC mode it checks the descriptor and the packet that follow the connect, then the
 * report one touch produces. It then closes and reopens the channel in generic mode and checks the
 * exact bytes of a touch-up. active must turn true before touches are accepted, and false after
 * close.
 */
package com.elvania.miracastreceiver.miracast

import android.view.MotionEvent
import android.view.View
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UibcChannelTest {

    private fun DataInputStream.packet(): ByteArray {
        val head = ByteArray(4).also { readFully(it) }
        // Bytes 2 and 3 hold the whole packet length in big-endian, header included. The four
        // header bytes are subtracted to size the body.
        val body = ByteArray(((head[2].toInt() and 0xFF) shl 8 or (head[3].toInt() and 0xFF)) - 4)
        readFully(body)
        return head + body
    }

    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        // Polls every 10 ms for up to 5 s, then asserts the condition. A timeout fails the test
        // instead of hanging it.
        while (!cond() && System.currentTimeMillis() < end) Thread.sleep(10)
        assertTrue(cond())
    }

    private fun touch(action: Int, x: Float, y: Float) = MotionEvent.obtain(0, 0, action, x, y, 0)

    @Test
    fun touchesReachTheSenderAsHidcAndGenericPackets() {
        // Touches are scaled against this 1000 by 500 view.
        val view = View(RuntimeEnvironment.getApplication()).apply { layout(0, 0, 1000, 500) }
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { server ->
            server.soTimeout = 5000
            // The channel connects out to the test's server socket. true selects HIDC, and 1920 by
            // 1080 is the size given to the channel.
            UibcChannel.open("127.0.0.1", server.localPort, true, 1920, 1080)
            val hidc = server.accept().apply { soTimeout = 5000 }
            val input = DataInputStream(hidc.getInputStream())
            val descriptor = input.packet()
            // category HIDC, then path USB, multi-touch, usage report descriptor
            assertEquals(listOf<Byte>(0, 1), descriptor.take(2))
            assertEquals(listOf<Byte>(1, 3, 1), descriptor.slice(4..6))
            assertEquals(listOf<Byte>(0x05, 0x0D), descriptor.slice(9..10))
            // Pins the exact bytes of the second HIDC packet, which comes before the channel turns
            // active.
            assertArrayEquals(byteArrayOf(0, 1, 0, 11, 1, 3, 0, 0, 2, 2, 5), input.packet())
            waitFor { UibcChannel.active }
            assertTrue(UibcChannel.onTouch(view, touch(MotionEvent.ACTION_DOWN, 500f, 125f)))
            val report = input.packet()
            // A 4-byte header, a 5-byte prefix and a 32-byte report.
            assertEquals(4 + 5 + 32, report.size)
            // report 1: tip and range, contact 0, x 16384 and y 8192 little-endian, one contact
            assertEquals(listOf<Byte>(1, 3, 0, 0x00, 0x40, 0x00, 0x20), report.slice(9..15))
            assertEquals(1.toByte(), report.last())

            UibcChannel.close()
            waitFor { !UibcChannel.active }
            // Once closed, onTouch returns false and does not take the event.
            assertFalse(UibcChannel.onTouch(view, touch(MotionEvent.ACTION_UP, 0f, 0f)))
            // The same server port is reused, which shows the channel can be opened again after
            // close.
            UibcChannel.open("127.0.0.1", server.localPort, false, 1920, 1080)
            val generic = DataInputStream(server.accept().apply { soTimeout = 5000 }.getInputStream())
            waitFor { UibcChannel.active }
            assertTrue(UibcChannel.onTouch(view, touch(MotionEvent.ACTION_UP, 1200f, 0f)))
            // category generic, length 13, touch up, body of 6: one pointer, id 0, x 1919, y 0
            assertArrayEquals(byteArrayOf(0, 0, 0, 13, 1, 0, 6, 1, 0, 0x07, 0x7F, 0, 0), generic.packet())
            UibcChannel.close()
        }
    }
}
