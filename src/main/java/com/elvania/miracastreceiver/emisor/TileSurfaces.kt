package com.elvania.miracastreceiver.emisor

import android.view.Surface
import java.util.concurrent.ConcurrentHashMap

/**
 * The Surface of each tile, by phone id: MosaicActivity puts them as its tiles' surfaces come and
 * go, and each phone's session reads its own on every access unit.
 */
object TileSurfaces {
    private val surfaces = ConcurrentHashMap<Long, Surface>()

    /** null takes the tile's surface away. */
    fun put(id: Long, surface: Surface?) {
        if (surface == null) surfaces.remove(id) else surfaces[id] = surface
    }

    fun get(id: Long): Surface? = surfaces[id]
}
