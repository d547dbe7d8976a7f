package com.elvania.miracastreceiver.ui

import android.app.Activity
import com.elvania.miracastreceiver.emisor.EmisorServer
import com.elvania.miracastreceiver.emisor.Mosaic

/** SKELETON: filled by the phones' wall issue. */
class EquiposPanel(private val activity: Activity, private val emisor: EmisorServer) {
    val showing: Boolean get() = false
    fun show(view: Mosaic.View) {}
    fun render(view: Mosaic.View) {}
    fun dismiss() {}
}
