package com.elvania.miracastreceiver.util

import android.content.Context
import android.util.Log
import timber.log.Timber
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Timber tree that also writes a rotating log file.
 *
 * The file lives in the app's external files directory, or in internal
 * storage when there is none.
 */
class FileLogTree(context: Context) : Timber.Tree() {

    /**
     * With no external storage available, logs go to internal storage instead of being turned off.
     */
    private val dir: File = context.getExternalFilesDir(null) ?: context.filesDir
    private val file = File(dir, FILE_NAME)
    /**
     * One writer thread keeps queued lines in the order log() was called.
     */
    private val writer = Executors.newSingleThreadExecutor()
    // Queued-but-not-yet-written events. Past MAX_QUEUED they are
    // dropped rather than buffered.
    private val queued = AtomicInteger()
    private val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    override fun isLoggable(tag: String?, priority: Int): Boolean {
        // Keep the file quiet: only info, warnings and errors.
        return priority >= Log.INFO
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // Count first, then check: if over the cap, undo the count and drop the event, so the
        // counter stays equal to the tasks waiting.
        if (queued.incrementAndGet() > MAX_QUEUED) {
            queued.decrementAndGet()
            return
        }
        // Stamp the event when it happens, not when the writer gets to
        // it — under a burst the queue would otherwise smear times.
        val ts = System.currentTimeMillis()
        writer.execute {
            // The slot frees as soon as the task starts, not after the write.
            queued.decrementAndGet()
            append(format(ts, priority, tag, message))
        }
    }

    fun logCrash(thread: Thread, error: Throwable) {
        val text = StringWriter().also { error.printStackTrace(PrintWriter(it)) }
        // Writes on the calling thread instead of the queue, so the line is in the file when this
        // returns.
        append(format(System.currentTimeMillis(), Log.ERROR, "CRASH", "Cierre inesperado en ${thread.name}\n$text"))
    }

    /**
     * SimpleDateFormat is not thread-safe, and logCrash can format at the same time as the writer
     * thread.
     */
    @Synchronized
    private fun format(ts: Long, priority: Int, tag: String?, message: String): String {
        val level = when (priority) {
            Log.WARN -> "W"
            Log.INFO -> "I"
            else -> "E"
        }
        return "${stamp.format(Date(ts))} $level ${tag ?: "-"}: $message\n"
    }

    @Synchronized
    private fun append(line: String) {
        try {
            // Keeps one older file: past 524,288 bytes the current file replaces the old one, so
            // together they stay near 1 MiB.
            if (file.length() > MAX_BYTES) {
                val old = File(dir, OLD_FILE_NAME)
                old.delete()
                file.renameTo(old)
            }
            file.appendText(line)
        } catch (_: Exception) {
            // A failure to log must never take the app down with it.
        }
    }

    companion object {
        private const val FILE_NAME = "edushare-log.txt"
        private const val OLD_FILE_NAME = "edushare-log.1.txt"
        private const val MAX_BYTES = 512 * 1024L
        private const val MAX_QUEUED = 200
    }
}
