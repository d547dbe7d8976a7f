package com.elvania.miracastreceiver.emisor

import android.media.MediaCodec
import android.media.MediaFormat
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import com.elvania.miracastreceiver.util.H264
import com.elvania.miracastreceiver.util.JitterTrack
import java.nio.ByteBuffer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import timber.log.Timber

/**
 * One admitted phone: what it sends (size, video, sound, screen off, still picture) and the touches
 * sent back to it. Everything but [touch] runs on the phone's own reader thread.
 */
class EmisorSession(
    private val id: Long,
    private val name: String,
    private val mosaic: Mosaic,
    /** Publishes the wall after a change of the Mosaic. */
    private val changed: () -> Unit,
    /** Writes one message to the phone. */
    private val send: (Char, ByteArray) -> Unit,
) {
    private val size = MutableStateFlow(0 to 0)
    private val off = MutableStateFlow(false)
    private val still = MutableStateFlow<ByteArray?>(null)
    val videoSize: StateFlow<Pair<Int, Int>> = size
    val screenOff: StateFlow<Boolean> = off
    val picture: StateFlow<ByteArray?> = still

    private val sound = JitterTrack(48000, 2, name)

    private var sps: ByteArray? = null
    private var pps: ByteArray? = null
    private var decoder: MediaCodec? = null
    /** The Surface the decoder renders to, or the one it waits for. */
    private var surface: Surface? = null

    /** One message from the phone, by its type. */
    fun handle(type: Char, payload: ByteArray) {
        val data = ByteBuffer.wrap(payload)
        when (type) {
            'S' -> {
                val (w, h) = data.int to data.int
                size.value = w to h
                mosaic.shape(id, w, h)
                changed()
            }
            'V' -> video(payload)
            // Only the phone heard is played; the others' sound is dropped.
            'A' -> if (mosaic.takesVolume(id)) sound.write(payload)
            'M' -> { mosaic.able(id, payload[0].toInt() != 0); changed() }
            'O' -> off.value = payload[0].toInt() != 0
            // Empty bytes clear the picture.
            'P' -> still.value = payload.takeIf { it.isNotEmpty() }
        }
    }

    private fun video(unit: ByteArray) {
        val now = TileSurfaces.get(id)
        // A new Surface needs a new decoder, which starts again at the next IDR.
        if (now !== surface) {
            stopDecoder()
            surface = now
        }
        val (s, p) = H264.parameterSets(unit)
        if (s != null) sps = s
        if (p != null) pps = p
        if (decoder == null) {
            // Waits for the parameter sets, the tile's Surface and an IDR to start from.
            if (now == null || sps == null || pps == null || !H264.hasIdr(unit)) return
            decoder = startDecoder(now) ?: return
        }
        val codec = decoder ?: return
        try {
            val i = codec.dequeueInputBuffer(10_000)
            if (i >= 0) {
                codec.getInputBuffer(i)!!.apply { clear(); put(unit) }
                codec.queueInputBuffer(i, 0, unit.size, System.nanoTime() / 1000, 0)
            }
            val info = MediaCodec.BufferInfo()
            while (true) {
                val o = codec.dequeueOutputBuffer(info, 0)
                if (o >= 0) codec.releaseOutputBuffer(o, true)
                else if (o == MediaCodec.INFO_TRY_AGAIN_LATER) break
            }
        } catch (e: Exception) {
            // A failed decoder is dropped; the next IDR makes another.
            Timber.w("Emisor: $name video: $e")
            stopDecoder()
        }
    }

    private fun startDecoder(target: Surface): MediaCodec? = try {
        val (w, h) = size.value
        val format = MediaFormat.createVideoFormat("video/avc", w.takeIf { it > 0 } ?: 1280, h.takeIf { it > 0 } ?: 720)
        format.setByteBuffer("csd-0", ByteBuffer.wrap(sps))
        format.setByteBuffer("csd-1", ByteBuffer.wrap(pps))
        MediaCodec.createDecoderByType("video/avc").apply {
            configure(format, target, null, 0)
            start()
        }
    } catch (e: Exception) {
        Timber.w("Emisor: $name has no video decoder: $e")
        null
    }

    private fun stopDecoder() {
        val codec = decoder ?: return
        decoder = null
        runCatching { codec.stop() }
        runCatching { codec.release() }
    }

    /** Sends a touch on the tile's view to the phone, in 0..65535 of its video. */
    fun touch(view: View, event: MotionEvent) {
        val action = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> 0
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> 1
            MotionEvent.ACTION_MOVE -> 2
            else -> return
        }
        val n = event.pointerCount
        val out = ByteBuffer.allocate(2 + n * 5).put(action.toByte()).put(n.toByte())
        for (i in 0 until n) {
            out.put(event.getPointerId(i).toByte())
            out.putShort(scale(event.getX(i), view.width).toShort())
            out.putShort(scale(event.getY(i), view.height).toShort())
        }
        send('T', out.array())
    }

    private fun scale(at: Float, extent: Int): Int =
        if (extent <= 0) 0 else (at / extent * 65535).toInt().coerceIn(0, 65535)

    /** When the phone leaves: its decoder and its sound go. */
    fun release() {
        stopDecoder()
        sound.release()
    }
}
