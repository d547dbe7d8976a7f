package com.elvania.miracastreceiver.shell

import android.content.Context

import com.elvania.miracastreceiver.BuildConfig

import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID

import timber.log.Timber

/**
 * Gestiona el ciclo de vida del helper privilegiado que ejecuta [WfdHelper].
 *
 * El helper arranca por `app_process` desde el Shell local ([LocalAdb]) y se comunica por loopback.
 * Todo bloqueante: no llamar desde el hilo principal.
 */
object HelperController {

    private const val EDUNOTE_PACKAGE = "com.edunote.pizarra"

    private const val LOG_FILE = "/data/local/tmp/edushare-helper.log"

    /** Token que se pasa al helper al arrancarlo: se genera una vez y persiste. */
    fun touchToken(context: Context): String {
        val prefs = context.getSharedPreferences("helper", Context.MODE_PRIVATE)
        // The token is a UUID without dashes: 36 characters minus 4 gives 32 hex characters. Later
        // calls reuse the stored value.
        return prefs.getString("touch", null) ?: UUID.randomUUID().toString().replace("-", "").also {
            prefs.edit().putString("touch", it).apply()
        }
    }

    /** Último modo y nombre que el helper confirmó. */
    @Volatile private var runningConfig: String? = null

    /**
     * Arranca (o reconfigura) el helper con [deviceName] y el modo pedido. Devuelve `true` cuando
     * un helper en ejecución anunció vía PING la combinación pedida.
     */
    @Synchronized
    @Throws(InterruptedException::class)
    fun start(context: Context, deviceName: String, miracast: Boolean): Boolean {
        // An already-confirmed matching helper skips the shell round trip entirely.
        if (isCurrent(deviceName, miracast)) return true

        // Cualquier "ya está" sobre otro estado se olvida antes de relanzar.
        runningConfig = null

        val self = context.packageName
        val apk = context.applicationInfo.sourceDir
        // Each ' becomes '\'' so the name stays one quoted shell argument. For example, Sala's TV
        // becomes 'Sala'\''s TV'.
        val safeName = deviceName.replace("'", "'\\''")
        // The commands are joined with "; ", so a failed grant does not stop the launch.
        val cmd = listOf(
            // Permisos runtime concedidos desde el shell.
            "pm grant $self android.permission.NEARBY_WIFI_DEVICES",
            "pm grant $self android.permission.ACCESS_FINE_LOCATION",
            "pm grant $self android.permission.POST_NOTIFICATIONS",
            "appops set $self SYSTEM_ALERT_WINDOW allow",
            "appops set $self PROJECT_MEDIA allow",
            "appops set $self REQUEST_INSTALL_PACKAGES allow",
            "pm grant $self android.permission.WRITE_SECURE_SETTINGS",
            // Lo mismo para EduNote.
            "appops set $EDUNOTE_PACKAGE REQUEST_INSTALL_PACKAGES allow 2>/dev/null",
            // Ignorar el HUP para que el helper sobreviva al cierre del shell.
            "trap '' HUP",
            // Lanza el helper en segundo plano y da tiempo a que arranque.
            "CLASSPATH=$apk nohup app_process /system/bin ${WfdHelper::class.java.name} " +
                "${HelperReply.mode(miracast)} '$safeName' ${touchToken(context)} " +
                ">$LOG_FILE 2>&1 & sleep 2"
        ).joinToString("; ")

        // A null result means no shell. Only a helper already answering in the requested mode
        // counts then.
        if (LocalAdb.shell(context, cmd) == null) {
            return isCurrent(deviceName, miracast) // sin shell, vale un helper que ya respondiera
        }
        LocalAdb.lastFailure = null // el shell respondió: se olvida el fallo anterior
        // This polls up to 20 times at 500 ms intervals, about 10 s, plus each ping's own
        // timeouts.
        repeat(20) {
            if (isCurrent(deviceName, miracast)) {
                Timber.i("Miracast helper running (${HelperReply.mode(miracast)})")
                return true
            }
            Thread.sleep(500)
        }
        Timber.w("Miracast helper did not come up")
        return false
    }

    /** Para el helper. */
    fun stop() {
        // This is cleared first, so the next isCurrent() pings again even if quit gets no answer.
        runningConfig = null
        if (send("quit", timeout = 6000) != null) Timber.i("Miracast helper stopped")
    }

    /** Pide al helper soltar el grupo. */
    fun dropGroup() {
        send("drop", timeout = 3000)
    }

    /** Avisa al helper de si EduShare está ocupado. */
    fun setBusy(busy: Boolean) {
        send(if (busy) "busy" else "idle", timeout = 1500)
    }

    /** Pregunta al helper si está sordo. */
    fun isDeaf(): Boolean = send("deaf", timeout = 1500)?.trim() == "true"

    /** Comprueba si hay un helper respondiendo. */
    fun ping(): Boolean = send("ping", timeout = 1500)?.startsWith("pong") == true

    /** ¿Hay un helper respondiendo justo en la combinación pedida y con esta versión? */
    fun isCurrent(deviceName: String, miracast: Boolean): Boolean {
        val wanted = "${HelperReply.mode(miracast)} $deviceName"
        // A cached different configuration answers false without a ping. start() clears it before
        // relaunching.
        if (runningConfig != null && runningConfig != wanted) return false // ya confirmado otro estado
        // The helper runs from this APK, so its version is ours. The reply must match mode, version
        // and name exactly.
        val current = HelperReply.matches(
            send("ping", timeout = 1500), BuildConfig.VERSION_CODE, miracast, deviceName)
        if (current) runningConfig = wanted
        return current
    }

    /** Una línea por la conexión del helper; devuelve la respuesta o `null` si no hay helper. */
    private fun send(command: String, timeout: Int): String? {
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(WfdHelper.loopback(), WfdHelper.PORT), 1500)
                // soTimeout bounds only the wait for the reply line. Connecting is capped
                // separately at 1500 ms.
                socket.soTimeout = timeout
                socket.getOutputStream().write("$command\n".toByteArray())
                socket.getOutputStream().flush()
                // If the connection closes without a line, the reply is empty rather than null, so
                // callers can tell it apart from no helper.
                socket.getInputStream().bufferedReader().readLine().orEmpty()
            }
        } catch (_: Exception) {
            // Refused connections and timeouts all read as no helper.
            null
        }
    }
}
