package com.elvania.miracastreceiver.shell

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.provider.Settings

import timber.log.Timber

/**
 * Enciende y apaga la **depuración por USB** con `WRITE_SECURE_SETTINGS`, y recuerda si la
 * encendimos nosotros para cerrarla solo en ese caso.
 */
object DebugSwitch {

    private const val PREFS = "depuracion"
    private const val KEY_OURS = "encendida_por_edushare"   // la usb sí la abrimos nosotros
    private const val KEY_WIFI_KEPT = "inalambrica_ya_encendida" // para no apagar lo que no encendimos
    private const val ADB_WIFI_ENABLED = "adb_wifi_enabled"

    fun canManage(context: Context): Boolean =
        context.checkCallingOrSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) ==
            PackageManager.PERMISSION_GRANTED

    private fun isOn(context: Context): Boolean =
        Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1

    /** Enciende el puente y lo anota para cerrarlo después. No hace nada si ya estaba encendido. */
    fun open(context: Context): Boolean {
        // This returns false without recording ownership when debugging is already on, so close()
        // will leave it as the user had it.
        if (isOn(context) || !canManage(context)) return false
        // The wireless state is read before switching, so close() knows whether to keep it on.
        val alreadyOn = Settings.Global.getInt(
            context.contentResolver, ADB_WIFI_ENABLED, 0) == 1
        return set(context, on = true).also { opened ->
            if (opened) {
                // Ownership is written only after a successful switch.
                context.depuracion().edit()
                    .putBoolean(KEY_OURS, true)
                    .putBoolean(KEY_WIFI_KEPT, alreadyOn)
                    .apply()
            }
        }
    }

    /** Toma por nuestra una depuración que ya estaba abierta, para cerrarla al acabar. */
    fun adopt(context: Context) {
        // Adopting sets only KEY_OURS. With KEY_WIFI_KEPT absent, close() also turns wireless
        // debugging off.
        if (isOn(context) && canManage(context)) {
            context.depuracion().edit().putBoolean(KEY_OURS, true).apply()
        }
    }

    /** Recoge el puente solo si lo abrimos nosotros. */
    fun close(context: Context) {
        val ours = context.depuracion()
        if (!ours.getBoolean(KEY_OURS, false)) return
        val wifiWasOn = ours.getBoolean(KEY_WIFI_KEPT, false)
        // The flags are cleared before switching. One close() call settles ownership even if the
        // write then fails.
        ours.edit().remove(KEY_OURS).remove(KEY_WIFI_KEPT).apply()
        // Without the permission, the setting is left as it is.
        if (canManage(context)) set(context, on = false, keepWifi = wifiWasOn)
    }

    /**
     * Al apagar, `adb_wifi_enabled` se cierra con el puente salvo que ya estuviera encendida
     * antes de abrirlo nosotros.
     */
    private fun set(context: Context, on: Boolean, keepWifi: Boolean = false): Boolean {
        return try {
            // putInt throws without WRITE_SECURE_SETTINGS. That is caught below and reported as
            // false.
            Settings.Global.putInt(context.contentResolver, Settings.Global.ADB_ENABLED, if (on) 1 else 0)
            if (!on && !keepWifi) {
                Settings.Global.putInt(context.contentResolver, ADB_WIFI_ENABLED, 0)
            }
            Timber.i("Depuración %s por EduShare", if (on) "encendida" else "apagada")
            true
        } catch (e: Exception) {
            Timber.w("No se pudo cambiar la depuración: ${e.message}")
            false
        }
    }

    private fun Context.depuracion(): SharedPreferences =
        getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
