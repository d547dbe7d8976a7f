package com.elvania.miracastreceiver.util

import android.content.Context

/** The receiver's preferences. */
object AppSettings {

    private const val PREFS = "ajustes"

    /** Where the daily contents come from; unset, ContentStore's own address. */
    const val KEY_CONTENT_URL = "content_url"
    /** Where the published update JSON is; unset, Updater's own address. */
    const val KEY_UPDATE_URL = "update_url"

    fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isAutoStartOnBoot(context: Context) = prefs(context).getBoolean("auto_start", true)
    fun setAutoStartOnBoot(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("auto_start", on).apply()

    fun isMiracastEnabled(context: Context) = prefs(context).getBoolean("miracast", true)
    fun setMiracastEnabled(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("miracast", on).apply()

    /** How many phones the wall shows at once. */
    fun getScreens(context: Context) = prefs(context).getInt("screens", 4)
    fun setScreens(context: Context, screens: Int) =
        prefs(context).edit().putInt("screens", screens).apply()

    fun isConfirmRequired(context: Context) = prefs(context).getBoolean("confirm", false)
    fun setConfirmRequired(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("confirm", on).apply()

    fun isBackgroundsEnabled(context: Context) = prefs(context).getBoolean("backgrounds", true)
    fun setBackgroundsEnabled(context: Context, on: Boolean) =
        prefs(context).edit().putBoolean("backgrounds", on).apply()
}
