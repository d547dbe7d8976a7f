/*
 * Checks the file log tree that the app itself plants for Timber. The tree writes info-level
 * lines, but not debug lines, to edushare-log.txt in the external files folder (or the internal
 * files folder). It rotates an oversized file to edushare-log.1.txt and records crashes as E CRASH
 * entries. waitFor polls because the lines reach the file asynchronously.
 */
package com.elvania.miracastreceiver.util

import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import timber.log.Timber

@RunWith(RobolectricTestRunner::class)
class FileLogTreeTest {

    private val app = RuntimeEnvironment.getApplication()
    private val dir = app.getExternalFilesDir(null) ?: app.filesDir
    private val log = File(dir, "edushare-log.txt")

    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond() && System.currentTimeMillis() < end) Thread.sleep(10)
        assertTrue(cond())
    }

    @Test
    fun theAppsTreeWritesInfoLinesButNotDebug() {
        Timber.d("solo depuración")
        Timber.tag("Prueba").i("hola")
        waitFor { log.exists() && log.readText().contains("I Prueba: hola\n") }
        assertFalse(log.readText().contains("depuración"))
    }

    @Test
    fun rotationAndCrashLine() {
        // 512 KiB plus one byte is 524,289 bytes, one byte over the size the test treats as the
        // rotation limit. The next write moves the whole file aside unchanged, as the length check
        // below confirms.
        log.writeText("x".repeat(512 * 1024 + 1))
        Timber.w("tras rotar")
        // An untagged line is written with "-" as its tag.
        waitFor { log.exists() && log.readText().contains("W -: tras rotar") }
        assertEquals(512 * 1024 + 1L, File(dir, "edushare-log.1.txt").length())
        FileLogTree(app).logCrash(Thread.currentThread(), IllegalStateException("roto"))
        val text = log.readText()
        assertTrue(text.contains("E CRASH: Cierre inesperado en ${Thread.currentThread().name}\njava.lang.IllegalStateException: roto"))
    }
}
