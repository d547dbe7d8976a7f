package com.elvania.miracastreceiver.emisor

import android.content.Context
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.elvania.miracastreceiver.R
import com.elvania.miracastreceiver.databinding.OverlayApprovalBinding
import com.elvania.miracastreceiver.util.AppSettings
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import timber.log.Timber

/**
 * The phones' server: phones connect on [PORT], are admitted onto the wall ([mosaic]), asked
 * about first when confirmation is on, and each admitted phone gets an [EmisorSession].
 *
 * Each message, both ways, is a type byte, a 4-byte big-endian length and the payload. From the
 * phone: H hello (name, optionally a newline and a key kept across reconnects), S size, V access
 * unit, A PCM, M may sound, O screen off, P still picture. To the phone: W admission (0 admitted,
 * 1 busy, 2 full, 3 refused), C caps, T touch.
 */
class EmisorServer(private val context: Context) {
    val mosaic = Mosaic(1920, 1080).apply { setMax(AppSettings.getScreens(context)) }
    private val latest = MutableStateFlow(mosaic.view())
    val views: StateFlow<Mosaic.View> = latest

    private val phones = ConcurrentHashMap<Long, Phone>()
    private val ids = AtomicLong()
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var server: ServerSocket? = null

    fun start() {
        val listening = try {
            ServerSocket(PORT)
        } catch (e: IOException) {
            Timber.e(e, "Emisor: cannot listen on $PORT")
            return
        }
        server = listening
        Timber.i("Emisor: listening on $PORT")
        thread(name = "emisor-accept") {
            while (true) {
                val socket = try { listening.accept() } catch (e: IOException) { break }
                val phone = Phone(ids.incrementAndGet(), socket)
                phones[phone.id] = phone
                thread(name = "emisor-${phone.id}") { phone.run() }
            }
        }
    }

    fun close() {
        runCatching { server?.close() }
        cutAll()
        // Phones that have not said hello yet go too.
        phones.values.forEach { it.close() }
    }

    fun cutAll() {
        mosaic.leaveAll().forEach { phones[it]?.close() }
        publish()
    }

    /** Takes one phone off the wall and closes its connection. */
    fun cut(id: Long) {
        mosaic.leave(id)
        phones[id]?.close()
        publish()
    }

    fun focus(id: Long?) { mosaic.focus(id); publish() }
    fun setLayout(layout: Mosaic.Layout) { mosaic.setLayout(layout); publish() }
    fun able(id: Long, sound: Boolean) { mosaic.able(id, sound); publish() }

    /** Sends the touch to the phone when its tile takes touches. */
    fun onTouch(tileId: Long, view: View, event: MotionEvent): Boolean {
        if (!mosaic.takesTouch(tileId)) return false
        val session = session(tileId) ?: return false
        session.touch(view, event)
        return true
    }

    fun session(id: Long): EmisorSession? = phones[id]?.session

    /** The phones that no longer fit are closed. */
    fun setMax(n: Int) {
        mosaic.setMax(n).forEach { phones[it]?.close() }
        publish()
    }

    /** Publishes the wall as it is now, and sends C to every phone whose caps changed. */
    private fun publish() = synchronized(this) {
        val view = mosaic.view()
        latest.value = view
        view.tiles.forEach { phones[it.id]?.caps(it) }
    }

    /**
     * One phone's connection, read on its own thread. Its writes go one after another through its
     * own writer thread, so the main thread never touches the network.
     */
    private inner class Phone(val id: Long, private val socket: Socket) {
        private val out = DataOutputStream(BufferedOutputStream(socket.getOutputStream()))
        private val writer = Executors.newSingleThreadExecutor { Thread(it, "emisor-$id-send") }
        @Volatile var session: EmisorSession? = null
        @Volatile var closed = false
        var name = ""
        @Volatile private var key: String? = null
        /** The caps last sent: long edge, fps, sounding, visible. */
        private var sent: List<Any>? = null
        /** The board's answer while the phone waits for approval. */
        private val answer = ArrayBlockingQueue<Boolean>(1)

        fun run() {
            try {
                val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
                while (!closed) {
                    val type = input.read()
                    if (type < 0) break
                    val payload = ByteArray(input.readInt())
                    input.readFully(payload)
                    if (type == 'H'.code && session == null) {
                        if (!hello(String(payload, Charsets.UTF_8))) break
                    } else {
                        // Nothing but the hello is kept before admission.
                        session?.handle(type.toChar(), payload)
                    }
                }
            } catch (e: Exception) {
                if (!closed) Timber.w("Emisor: phone $id: ${e.message}")
            } finally {
                close()
                phones.remove(id, this)
                session?.release()
                mosaic.leave(id)
                publish()
                Timber.i("Emisor: phone $id ($name) left")
            }
        }

        /** Reserves the phone on the wall and admits it or not; false when it is turned away. */
        private fun hello(text: String): Boolean {
            name = text.substringBefore('\n')
            key = text.substringAfter('\n', "").ifEmpty { null }
            // A phone back with its key takes over the tile its earlier connection still holds.
            val old = key?.let { k -> phones.values.firstOrNull { it !== this && it.key == k } }
            val admission = if (old != null) mosaic.replace(old.id, id, name) else mosaic.reserve(id, name)
            if (admission != Mosaic.Admission.ADMITTED) {
                Timber.i("Emisor: $name turned away: $admission")
                send('W', byteArrayOf(if (admission == Mosaic.Admission.BUSY) 1 else 2))
                return false
            }
            val tookOver = old != null && !mosaic.waits(id)
            if (tookOver) old!!.close()
            publish()
            if (!tookOver && AppSettings.isConfirmRequired(context)) {
                main.post { approve(this) }
                if (!answer.take()) {
                    Timber.i("Emisor: $name refused")
                    send('W', byteArrayOf(3))
                    return false
                }
            }
            send('W', byteArrayOf(0))
            session = EmisorSession(id, name, mosaic, ::publish, ::send)
            if (!tookOver) mosaic.accept(id)
            publish()
            Timber.i("Emisor: $name admitted as $id")
            return true
        }

        fun caps(tile: Mosaic.Tile) {
            if (session == null) return
            val now = listOf(tile.capLong, tile.capFps, tile.sounding, tile.visible)
            if (now == sent) return
            sent = now
            send('C', ByteBuffer.allocate(10).putInt(tile.capLong).putInt(tile.capFps)
                .put(if (tile.sounding) 1 else 0).put(if (tile.visible) 1 else 0).array())
        }

        fun send(type: Char, payload: ByteArray) {
            try {
                writer.execute {
                    try {
                        out.writeByte(type.code)
                        out.writeInt(payload.size)
                        out.write(payload)
                        out.flush()
                    } catch (e: IOException) {
                        close()
                    }
                }
            } catch (e: RejectedExecutionException) {
                // Already closed.
            }
        }

        fun decide(yes: Boolean) = answer.offer(yes)

        /** Closes the connection once what is queued for the phone has been written. */
        fun close() {
            closed = true
            // A phone waiting for approval is refused.
            answer.offer(false)
            try {
                writer.execute { runCatching { socket.close() } }
                writer.shutdown()
            } catch (e: RejectedExecutionException) {
                // Already closed.
            }
        }
    }

    /** Asks on the board whether [phone] may show, counting down to a refusal. On the main thread. */
    private fun approve(phone: Phone) {
        val windows = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val overlay = OverlayApprovalBinding.inflate(LayoutInflater.from(context))
        overlay.tvRequest.text = context.getString(R.string.device_request, phone.name)
        var left = APPROVAL_SECONDS
        lateinit var tick: Runnable
        fun done(yes: Boolean) {
            main.removeCallbacks(tick)
            runCatching { windows.removeView(overlay.root) }
            phone.decide(yes)
        }
        tick = Runnable {
            // The count's end refuses, and a phone that is already gone takes the overlay away.
            if (left <= 0 || phone.closed) return@Runnable done(false)
            overlay.btnCancel.text = context.getString(R.string.cancel_countdown, left--)
            main.postDelayed(tick, 1000)
        }
        overlay.btnAccept.setOnClickListener { done(true) }
        overlay.btnCancel.setOnClickListener { done(false) }
        @Suppress("DEPRECATION")
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else WindowManager.LayoutParams.TYPE_PHONE
        try {
            windows.addView(overlay.root, WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                type, 0, PixelFormat.TRANSLUCENT))
        } catch (e: Exception) {
            // Without leave to draw over other apps nobody can answer: the phone is refused.
            Timber.e(e, "Emisor: cannot ask about ${phone.name}")
            phone.decide(false)
            return
        }
        tick.run()
    }

    companion object {
        const val PORT = 47240

        /** How long the board waits for an answer before refusing. */
        private const val APPROVAL_SECONDS = 20
    }
}
