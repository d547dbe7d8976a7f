package com.elvania.miracastreceiver.emisor

import android.content.Context
import android.view.MotionEvent
import android.view.View
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * SKELETON: filled by the phones' wall issue. The contract the service relies on:
 * created once by CastReceiverService with the application context, start() listens on [PORT],
 * [views] is the latest wall, cutAll() makes every phone leave (their connections close),
 * close() stops listening and cuts all.
 */
class EmisorServer(private val context: Context) {
    val mosaic = Mosaic(1920, 1080)
    val views: StateFlow<Mosaic.View> = MutableStateFlow(mosaic.view())
    fun start() {}
    fun close() {}
    fun cutAll() {}
    fun focus(id: Long?) {}
    fun onTouch(tileId: Long, view: View, event: MotionEvent): Boolean = false
    fun session(id: Long): EmisorSession? = null
    fun setMax(n: Int) {}

    companion object {
        const val PORT = 47240
    }
}
