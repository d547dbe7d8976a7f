package com.elvania.miracastreceiver.discovery

import android.content.Context
import android.os.Build
import com.elvania.miracastreceiver.R
import com.elvania.miracastreceiver.util.AppSettings

/** The name this board shows to those who cast to it. */
class DeviceInfoProvider(private val context: Context) {

    /** The saved name, else one made from the device_name string and the model. */
    fun getDeviceName(): String =
        AppSettings.prefs(context).getString(KEY, null)
            ?: context.getString(R.string.device_name, Build.MODEL)

    fun setDeviceName(name: String) {
        AppSettings.prefs(context).edit().putString(KEY, name).apply()
    }

    private companion object {
        const val KEY = "device_name"
    }
}
