package com.elvania.miracastreceiver.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** SKELETON: filled by the updates issue. */
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {}
}
