package com.elvania.miracastreceiver.util

import java.net.Inet4Address
import java.net.NetworkInterface

object NetworkUtils {

    /** This board's IPv4 address on the LAN, or null without one. */
    fun getLocalIpAddress(): String? = try {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>()
            .firstOrNull { it.isSiteLocalAddress }
            ?.hostAddress
    } catch (_: Exception) {
        null
    }
}
