package com.elvania.miracastreceiver.emisor

import android.view.MotionEvent
import android.view.View
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** SKELETON: filled by the phones' wall issue. */
class EmisorServer {
    val mosaic = Mosaic(1920, 1080)
    val views: StateFlow<Mosaic.View> = MutableStateFlow(mosaic.view())
    fun focus(id: Long?) {}
    fun onTouch(tileId: Long, view: View, event: MotionEvent): Boolean = false
    fun session(id: Long): EmisorSession? = null
    fun setMax(n: Int) {}
}
