package com.elvania.miracastreceiver.emisor

import android.view.Surface

/** SKELETON: filled by the phones' wall issue. */
object TileSurfaces {
    fun put(id: Long, surface: Surface?) {}
}
