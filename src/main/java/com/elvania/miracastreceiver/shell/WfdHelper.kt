package com.elvania.miracastreceiver.shell

import java.net.InetAddress

/** SKELETON: filled by the receiver service issue. */
object WfdHelper {

    fun loopback(): InetAddress = InetAddress.getLoopbackAddress()

    @JvmStatic
    fun main(args: Array<String>) {
    }
}
