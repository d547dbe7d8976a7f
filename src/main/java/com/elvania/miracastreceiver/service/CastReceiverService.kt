package com.elvania.miracastreceiver.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.elvania.miracastreceiver.emisor.EmisorServer

/** SKELETON: filled by the receiver service issue. */
class CastReceiverService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        @Volatile var emisor: EmisorServer? = null
        @Volatile var miracastSearching = false
        @Volatile var miracastAvailable = false
        @Volatile var miracastLocked = false
    }
}
