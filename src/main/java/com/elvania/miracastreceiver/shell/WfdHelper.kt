package com.elvania.miracastreceiver.shell

import com.elvania.miracastreceiver.BuildConfig
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * El helper privilegiado: lo lanza `app_process` desde el shell ([HelperController]) con
 * `listen|quiet`, el nombre de la pizarra y el token, y atiende por loopback una orden por
 * conexión. En `listen` convierte el equipo en receptor Wi-Fi Display con ese nombre; en `quiet`
 * lo apaga. Corre fuera de la app: sin Context de la app, con el servicio Wi-Fi P2P por reflexión,
 * y escribe su log en la salida estándar (que el shell lleva al fichero del helper).
 */
object WfdHelper {

    const val PORT = 47236
    private const val CONTROL_PORT = 7236 // RTSP del receptor
    private const val PRIMARY_SINK = 1 // WifiP2pWfdInfo.PRIMARY_SINK

    fun loopback(): InetAddress = InetAddress.getLoopbackAddress()

    @JvmStatic
    fun main(args: Array<String>) {
        val mode = args.getOrElse(0) { "listen" }
        val listen = mode == "listen"
        val name = args.getOrElse(1) { "EduShare" }
        val server = bind() ?: return
        var deaf = false
        // Any failure of the platform calls leaves the helper serving, but deaf.
        fun p2p(what: String, call: () -> Unit) {
            try {
                call()
            } catch (e: Throwable) {
                println("WfdHelper: $what falló: ${e.cause ?: e}")
                deaf = true
            }
        }
        var wifi: P2p? = null
        p2p("Wi-Fi P2P") { wifi = P2p(name) }
        p2p("receptor") { wifi?.sink(listen, available = true) }
        println("WfdHelper $mode '$name' (sordo: $deaf)")
        server.use {
            while (true) {
                val socket = try { server.accept() } catch (e: IOException) { break }
                val command = socket.use {
                    try {
                        socket.soTimeout = 2000
                        val line = socket.getInputStream().bufferedReader().readLine()?.trim()
                        val reply = when (line) {
                            "ping" -> "pong ${BuildConfig.VERSION_CODE} $mode $name"
                            "deaf" -> deaf.toString()
                            "drop" -> { p2p("drop") { wifi?.call("removeGroup") }; "ok" }
                            "busy", "idle" -> {
                                if (listen) p2p(line) { wifi?.sink(true, line == "idle") }
                                "ok"
                            }
                            // Takes the sink down before answering, so a helper that replaces
                            // this one sets its own after.
                            "quit" -> { if (listen) p2p("quit") { wifi?.sink(false, false) }; "ok" }
                            else -> "?"
                        }
                        socket.getOutputStream().write("$reply\n".toByteArray())
                        line
                    } catch (e: IOException) {
                        null
                    }
                }
                if (command == "quit") break
            }
        }
        println("WfdHelper: fin")
    }

    /** The helper's port; a helper already on it (another name or mode) is asked to quit. */
    private fun bind(): ServerSocket? {
        repeat(20) { attempt ->
            try {
                return ServerSocket(PORT, 8, loopback())
            } catch (e: IOException) {
                if (attempt == 0) try {
                    Socket().use {
                        it.connect(InetSocketAddress(loopback(), PORT), 1500)
                        it.soTimeout = 6000
                        it.getOutputStream().write("quit\n".toByteArray())
                        it.getInputStream().read()
                    }
                } catch (_: IOException) { }
                Thread.sleep(250)
            }
        }
        println("WfdHelper: el puerto $PORT sigue ocupado")
        return null
    }

    /**
     * WifiP2pManager as an app_process helper reaches it: its own main Looper, the system context
     * of an ActivityThread, and the hidden calls found by name.
     */
    private class P2p(name: String) {
        private val manager: Any
        private val channel: Any

        init {
            val looper = Class.forName("android.os.Looper")
            looper.getMethod("prepareMainLooper").invoke(null)
            val thread = Class.forName("android.app.ActivityThread").getMethod("systemMain").invoke(null)
            val context = thread.javaClass.getMethod("getSystemContext").invoke(thread)
            manager = context.javaClass.getMethod("getSystemService", String::class.java)
                .invoke(context, "wifip2p") ?: error("sin servicio wifip2p")
            channel = manager.javaClass.methods.first { it.name == "initialize" }
                .invoke(manager, context, looper.getMethod("getMainLooper").invoke(null), null)
                ?: error("sin canal")
            call("setDeviceName", name)
        }

        /** A manager call taking (channel, args..., listener), the listener left out. */
        fun call(method: String, vararg args: Any) {
            manager.javaClass.methods.first { it.name == method && it.parameterCount == args.size + 2 }
                .invoke(manager, channel, *args, null)
        }

        fun sink(on: Boolean, available: Boolean) {
            val info = Class.forName("android.net.wifi.p2p.WifiP2pWfdInfo").getConstructor().newInstance()
            // setWfdEnabled became setEnabled in API 30.
            for (method in info.javaClass.methods) when (method.name) {
                "setEnabled", "setWfdEnabled" -> method.invoke(info, on)
                "setDeviceType" -> method.invoke(info, PRIMARY_SINK)
                "setSessionAvailable" -> method.invoke(info, available)
                "setControlPort" -> method.invoke(info, CONTROL_PORT)
                "setMaxThroughput" -> method.invoke(info, 50)
            }
            call("setWfdInfo", info)
        }
    }
}
