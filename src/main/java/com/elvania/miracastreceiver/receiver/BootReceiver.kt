package com.elvania.miracastreceiver.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import com.elvania.miracastreceiver.service.CastReceiverService
import com.elvania.miracastreceiver.shell.DebugSwitch
import com.elvania.miracastreceiver.shell.HelperController
import com.elvania.miracastreceiver.util.AppSettings

import timber.log.Timber

/**
 * Arranca el servicio tras el **boot** o cuando **EduShare acaba de actualizarse**
 * (`MY_PACKAGE_REPLACED`), si el usuario dejó activado el arranque automático o, tras una
 * actualización, si el helper sigue respondiendo.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or an intent with no action is ignored.
        val action = intent?.action ?: return
        if (action !in BOOT_ACTIONS) return

        // La decisión puede bloquear: pasamos a PendingResult y la resolvemos en un hilo propio.
        val pending = goAsync()
        Thread({
            try {
                decide(context, action)
            } finally {
                // finish() sits in finally so the broadcast is released even if decide() throws.
                pending.finish()
            }
        }, "boot").start()
    }

    private fun decide(context: Context, action: String) {
        // Tras una actualización con el helper aún vivo, el servicio se arranca igualmente.
        val justReplaced = action == Intent.ACTION_MY_PACKAGE_REPLACED && HelperController.ping()
        // After an update, a responding helper overrides a disabled auto-start. The ping runs only
        // for MY_PACKAGE_REPLACED, because && short-circuits.
        if (!AppSettings.isAutoStartOnBoot(context) && !justReplaced) {
            Timber.i("Boot received ($action) but auto-start is disabled")
            // Si la depuración quedó abierta por nosotros, se cierra.
            DebugSwitch.close(context)
            // This returns before building the service intent, so nothing is started.
            return
        }

        val serviceIntent = Intent(context, CastReceiverService::class.java).apply {
            putExtra("from_boot", true)
        }
        // Starting can throw, for example under background-start limits. The failure is only
        // logged and the broadcast still finishes.
        try {
            ContextCompat.startForegroundService(context, serviceIntent)
            Timber.i("Boot received ($action), cast receiver service starting" +
                if (justReplaced) " (after an update)" else "")
        } catch (e: Exception) {
            Timber.e(e, "Failed to start cast service from $action")
        }
    }

    companion object {
        /**
         * The QUICKBOOT actions cover devices that announce power-on with their own broadcast.
         */
        private val BOOT_ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.intent.action.QUICKBOOT_POWERON",
            "com.htc.intent.action.QUICKBOOT_POWERON"
        )
    }
}
