/*
 * Shows a dialog built from SessionState; when nothing is connected it only says so, otherwise its
 * title is the sender and a button disconnects. Disconnecting sends CastReceiverService an intent
 * carrying a disconnect action, then shows a short toast.
 */
package com.elvania.miracastreceiver.ui

import android.app.Activity
import android.content.Intent
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.elvania.miracastreceiver.R
import com.elvania.miracastreceiver.service.CastReceiverService
import com.elvania.miracastreceiver.util.SessionState

/**
 * Dialog showing who is casting and how, with an option to disconnect;
 * says so when nobody is connected.
 */
object ReceiverMenu {

    fun show(activity: Activity) {
        val protocol = SessionState.protocol
        val builder = AlertDialog.Builder(activity)
            .setNegativeButton(R.string.menu_close, null)
        // Only a null protocol counts as nobody connected; a sender set without a protocol is
        // ignored here.
        if (protocol == null) {
            builder.setMessage(R.string.menu_nobody)
        } else {
            builder.setTitle(SessionState.sender ?: activity.getString(R.string.session_unknown_sender))
                .setMessage(activity.getString(R.string.session_how, protocol))
                .setPositiveButton(R.string.disconnect) { _, _ -> disconnect(activity) }
        }
        builder.show()
    }

    fun disconnect(activity: Activity) {
        activity.startService(
            Intent(activity, CastReceiverService::class.java)
                .setAction("com.elvania.miracastreceiver.action.DISCONNECT")
        )
        // The toast appears right after the intent is sent, without waiting for the service to act
        // on it.
        Toast.makeText(
            activity,
            R.string.disconnected_toast,
            Toast.LENGTH_SHORT
        ).show()
    }
}
