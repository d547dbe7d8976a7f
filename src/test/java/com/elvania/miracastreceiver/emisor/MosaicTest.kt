/*
 * Unit tests for Mosaic on a 1920x1080 canvas: admission results, grid and zoom rectangles, caps
 * on the long side and on fps, which tile sounds, cuts from setMax, and replace. Each test builds
 * its own Mosaic, so no state passes between tests.
 */
package com.elvania.miracastreceiver.emisor

import com.elvania.miracastreceiver.emisor.Mosaic.Admission.*
import com.elvania.miracastreceiver.emisor.Mosaic.Layout
import com.elvania.miracastreceiver.emisor.Mosaic.Rect
import org.junit.Assert.*
import org.junit.Test

class MosaicTest {

    /**
     * Reserves and accepts ids 1..n. Above four phones it first raises the maximum to 9, since a
     * fresh wall refuses a fifth phone.
     */
    private fun wall(n: Int) = Mosaic(1920, 1080).apply { if (n > 4) setMax(9); (1L..n).forEach { reserve(it, "p$it"); accept(it) } }
    private fun Mosaic.View.tile(id: Long) = tiles.first { it.id == id }

    @Test
    fun phonesAreAdmittedAndLaidOutInAGrid() {
        val v = wall(3).view()
        // Three tiles: the first two split the top row, and the third spans the whole bottom row.
        assertEquals(listOf(Rect(0, 0, 960, 540), Rect(960, 0, 1920, 540), Rect(0, 540, 1920, 1080)), v.tiles.map { it.rect })
        // The cap is the tile's longer side, here the 1920 width.
        assertEquals(1920, v.tile(3).capLong)
        assertEquals(Mosaic.FPS, v.tile(3).capFps)
    }

    @Test
    fun admissionRefusesKnownIdsFullWallsAndForeignHolds() {
        val m = Mosaic(1920, 1080)
        assertEquals(ADMITTED, m.reserve(1, "a"))
        // An id already reserved is BUSY, whether it is waiting or accepted. A second accept keeps
        // the revision unchanged.
        assertEquals(BUSY, m.reserve(1, "a"))
        assertTrue(m.waits(1))
        val rev = m.accept(1).revision
        assertEquals(rev, m.accept(1).revision)
        assertEquals(BUSY, m.reserve(1, "a"))
        (2L..4L).forEach { assertEquals(ADMITTED, m.reserve(it, "p$it")) }
        // Four reservations fill a fresh wall, so a fifth is FULL. waiting lists the names not yet
        // accepted, in order.
        assertEquals(FULL, m.reserve(5, "e"))
        assertEquals(listOf("p2", "p3", "p4"), m.view().waiting)
        // A foreign caster is refused while any phone holds the wall. Once it is empty, only one
        // foreign holder is allowed, and only stopping that same holder admits phones again.
        assertFalse(m.foreignStart("miracast"))
        m.leaveAll()
        assertTrue(m.foreignStart("miracast"))
        assertFalse(m.foreignStart("cast"))
        assertEquals(BUSY, m.reserve(5, "e"))
        m.foreignStop("cast")
        assertEquals(BUSY, m.reserve(5, "e"))
        m.foreignStop("miracast")
        assertEquals(ADMITTED, m.reserve(5, "e"))
    }

    @Test
    fun gridShapes() {
        assertEquals(listOf(Rect(0, 0, 1920, 1080)), wall(1).view().tiles.map { it.rect })
        assertEquals(Rect(960, 540, 1920, 1080), wall(4).view().tile(4).rect)
        val five = wall(5).view()
        // Five phones give three columns on top and two on the bottom row.
        assertEquals(Rect(1280, 0, 1920, 540), five.tile(3).rect)
        assertEquals(Rect(960, 540, 1920, 1080), five.tile(5).rect)
        val m = wall(2)
        m.shape(2, 720, 1280)
        // Once tile 2 reports a portrait shape, it gets the narrower column. When both are
        // portrait, each takes half the width.
        assertEquals(listOf(Rect(0, 0, 1313, 1080), Rect(1313, 0, 1920, 1080)), m.view().tiles.map { it.rect })
        m.shape(1, 1080, 1920)
        assertEquals(Rect(0, 0, 960, 1080), m.view().tile(1).rect)
        assertEquals(3 to 3, Mosaic.grid(7))
    }

    @Test
    fun zoomLayoutsAndCaps() {
        val m = wall(3)
        val col = m.focus(1)
        // In COLUMN the zoomed tile takes 1440 of the width. The other two stack in the 480x540
        // cells left, so their long side and cap are 540.
        assertEquals(listOf(Rect(0, 0, 1440, 1080), Rect(1440, 0, 1920, 540), Rect(1440, 540, 1920, 1080)), col.tiles.map { it.rect })
        assertEquals(listOf(1440, 540, 540), col.tiles.map { it.capLong })
        assertEquals(listOf(Mosaic.FPS, Mosaic.THUMB_FPS, Mosaic.THUMB_FPS), col.tiles.map { it.capFps })
        assertEquals(listOf(Rect(0, 0, 1920, 810), Rect(0, 810, 960, 1080), Rect(960, 810, 1920, 1080)),
            m.setLayout(Layout.ROW).tiles.map { it.rect })
        assertEquals(listOf(Rect(0, 0, 1280, 720), Rect(1280, 0, 1920, 360), Rect(1280, 360, 1920, 720)),
            m.setLayout(Layout.CAMERAS).tiles.map { it.rect })
        val full = m.setLayout(Layout.FULL)
        assertEquals(Rect(0, 0, 1920, 1080), full.tile(1).rect)
        assertEquals(listOf(true, false, false), full.tiles.map { it.visible })
        assertEquals(listOf(1920, Mosaic.HIDDEN_LONG, Mosaic.HIDDEN_LONG), full.tiles.map { it.capLong })
        assertEquals(listOf(Mosaic.FPS, Mosaic.HIDDEN_FPS, Mosaic.HIDDEN_FPS), full.tiles.map { it.capFps })
        // On a 3840-wide canvas the cap still stops at 1920.
        assertEquals(1920, Mosaic(3840, 2160).apply { reserve(1, "a"); accept(1) }.view().tile(1).capLong)
    }

    @Test
    fun zoomRules() {
        val m = wall(3)
        // A zoom layout with no focus picks the first tile. A null or unknown id keeps the current
        // zoom, and AUTO drops it.
        assertEquals(1L, m.setLayout(Layout.COLUMN).full)
        assertEquals(1L, m.focus(null).full)
        assertEquals(1L, m.focus(99).full)
        assertEquals(2L, m.focus(2).full)
        assertNull(m.setLayout(Layout.AUTO).full)
        assertEquals(3L, m.focus(3).full)
        assertNull(m.focus(null).full)
        m.focus(3)
        // In AUTO, a leave clears the zoom, whether the tile leaving is the zoomed one or not.
        assertNull(m.leave(3).full)
        m.focus(2)
        assertNull(m.leave(1).full)
    }

    @Test
    fun theZoomedStreamTakesTheVoiceAndFullSilencesTheRest() {
        val m = wall(3)
        m.able(1, true)
        m.able(2, true)
        // With no zoom, the first tile allowed sound has the voice. A zoomed tile takes it and
        // keeps it when the focus is cleared.
        assertTrue(m.takesVolume(1))
        m.focus(2)
        assertTrue(m.takesVolume(2))
        m.focus(null)
        assertTrue(m.takesVolume(2))
        m.leave(2)
        assertTrue(m.takesVolume(1))
        m.focus(3)
        val full = m.setLayout(Layout.FULL)
        // In FULL, the hidden tiles stay silent even when they are allowed sound. Back in AUTO,
        // tile 1 sounds again.
        assertEquals(listOf(false, false), full.tiles.map { it.sounding })
        assertTrue(m.setLayout(Layout.AUTO).tile(1).sounding)
    }

    @Test
    fun setMaxCutsReservedNewestFirstThenLastShown() {
        val m = wall(2)
        m.reserve(3, "c")
        m.reserve(4, "d")
        // A request above four is held at four.
        assertEquals(emptyList<Long>(), m.setMax(5))
        assertEquals(4, m.max)
        assertEquals(emptyList<Long>(), m.setMax(9))
        // Cutting to one removes the reserved ids newest first (4, then 3), then the last shown
        // tile, 2.
        assertEquals(listOf(4L, 3L, 2L), m.setMax(1))
        assertEquals(listOf(1L), m.view().tiles.map { it.id })
        assertEquals(FULL, m.reserve(5, "e"))
    }

    @Test
    fun replaceKeepsPlaceVoiceAndZoom() {
        val m = wall(3)
        m.able(2, true)
        m.focus(2)
        // The new id takes the old tile's place, zoom, voice and name.
        assertEquals(ADMITTED, m.replace(2, 7, "nuevo"))
        val v = m.view()
        assertEquals(listOf(1L, 7L, 3L), v.tiles.map { it.id })
        assertEquals(7L, v.full)
        assertTrue(v.tile(7).sounding)
        assertEquals("nuevo", v.tile(7).name)
        // Replacing with a known id is BUSY. Replacing an unknown id admits the new one as
        // waiting.
        assertEquals(BUSY, m.replace(1, 3, "x"))
        assertEquals(ADMITTED, m.replace(99, 8, "x"))
        assertEquals(listOf("x"), m.view().waiting)
    }
}
