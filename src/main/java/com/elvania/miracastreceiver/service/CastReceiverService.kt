/*
 * Keeps the receiver running in the foreground, serving phones through an EmisorServer and keeping
 * the Miracast helper in step with the saved name and setting. onCreate posts the notification,
 * starts the server and collects its wall views. Each published view feeds wall(), which updates
 * SessionState, the notification and the helper's busy bit. Everything that blocks goes through
 * the single-thread lane, so helper starts, drops and stops run in the order they were asked for.
 * The companion fields are process-wide status, written from both the main thread and the lane.
 */
package com.elvania.miracastreceiver.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.elvania.miracastreceiver.R
import com.elvania.miracastreceiver.discovery.DeviceInfoProvider
import com.elvania.miracastreceiver.emisor.EmisorServer
import com.elvania.miracastreceiver.shell.DebugSwitch
import com.elvania.miracastreceiver.shell.HelperController
import com.elvania.miracastreceiver.ui.MainActivity
import com.elvania.miracastreceiver.ui.MosaicActivity
import com.elvania.miracastreceiver.util.AppSettings
import com.elvania.miracastreceiver.util.SessionState
import java.util.concurrent.Executors
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * El receptor en primer plano: sirve a los teléfonos ([EmisorServer]) y mantiene el helper de
 * Miracast ([HelperController]) con el nombre y el modo que pide el usuario.
 */
class CastReceiverService : Service() {

    /** Una sola cola para lo que bloquea (helper, adb local), en el orden en que llega. */
    private val lane = Executors.newSingleThreadExecutor()
    /**
     * Runs on the main thread and holds the wall collector; onDestroy cancels it before the server
     * closes.
     */
    private val scope = MainScope()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Notification channels exist only from API 26; below that the builder ignores the channel
        // id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, getString(R.string.channel_name),
                    NotificationManager.IMPORTANCE_LOW)
                    .apply { description = getString(R.string.channel_description) })
        }
        val idle = notification(getString(R.string.notification_waiting))
        // The three-argument startForeground with a service type exists only from API 29.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, idle, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        } else {
            startForeground(NOTIFICATION_ID, idle)
        }
        val server = EmisorServer(applicationContext).also { it.start() }
        emisor = server
        // A StateFlow hands over its current value at once, so wall() runs straight away with the
        // empty wall and then on each view that differs from the last one seen.
        scope.launch { server.views.collect { wall(it.tiles.map { tile -> tile.name }) } }
        // open() gives false when the bridge was already on: then it is taken as ours.
        lane.execute { if (!DebugSwitch.open(this)) DebugSwitch.adopt(this) }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart after the process was killed brings a null intent, which falls to the
        // plain start below.
        when (intent?.action) {
            ACTION_MIRACAST -> {
                // A missing "on" extra counts as turning Miracast on.
                AppSettings.setMiracastEnabled(this, intent.getBooleanExtra("on", true))
                bringUp()
            }
            ACTION_DISCONNECT -> {
                emisor?.cutAll()
                // Queued on the lane, so the group is dropped only after any helper start already
                // waiting there.
                lane.execute { HelperController.dropGroup() }
            }
            // A plain start (the app, the boot, a rename) only restarts the helper when its name
            // or mode changed: HelperController.start compares them.
            else -> {
                if (intent?.getBooleanExtra("from_boot", false) == true) {
                    startActivity(Intent(this, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                bringUp()
            }
        }
        return START_STICKY
    }

    /** (Re)starts the helper with the saved name and Miracast setting, off the main thread. */
    private fun bringUp() {
        // Set before queueing, so readers see the search even while the lane is still busy with
        // earlier work.
        miracastSearching = true
        lane.execute {
            try {
                val on = AppSettings.isMiracastEnabled(this)
                val up = HelperController.start(this, DeviceInfoProvider(this).getDeviceName(), on)
                // Available only when the helper is up, Miracast is on and the helper is not deaf.
                miracastAvailable = up && on && !HelperController.isDeaf()
                Timber.i("Miracast: %s", if (miracastAvailable) "activo" else "no disponible")
            } catch (_: InterruptedException) {
            } finally {
                // Cleared in finally, so an interrupted or failed start still ends the search.
                miracastSearching = false
            }
        }
    }

    /** The phones on the wall, by name: the session, the helper's busy bit and the wall screen. */
    private fun wall(names: List<String>) {
        val active = names.isNotEmpty()
        // Only the change between an empty and a non-empty wall sets the busy bit and opens
        // MosaicActivity; a second phone joining does neither again.
        if (active != SessionState.active) {
            lane.execute { HelperController.setBusy(active) }
            if (active) startActivity(Intent(this, MosaicActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        // Names are joined as "A, B"; an empty wall clears the sender to null.
        SessionState.sender = names.joinToString(", ").ifEmpty { null }
        SessionState.protocol = if (active) PROTOCOL else null
        SessionState.active = active
        miracastLocked = active
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIFICATION_ID, notification(
            if (active) getString(R.string.session_line, SessionState.sender, PROTOCOL)
            else getString(R.string.notification_waiting)))
    }

    private fun notification(text: String): Notification =
        NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_edushare)
            .setOngoing(true)
            .build()

    override fun onDestroy() {
        scope.cancel()
        emisor?.close()
        emisor = null
        SessionState.active = false
        SessionState.sender = null
        SessionState.protocol = null
        miracastLocked = false
        miracastAvailable = false
        // Queued before shutdown, which still runs queued tasks, so the helper stop and the bridge
        // close follow any work already waiting.
        lane.execute { HelperController.stop(); DebugSwitch.close(this) }
        lane.shutdown()
        super.onDestroy()
    }

    companion object {
        private const val ACTION_MIRACAST = "com.elvania.miracastreceiver.action.MIRACAST"
        private const val ACTION_DISCONNECT = "com.elvania.miracastreceiver.action.DISCONNECT"
        private const val CHANNEL = "receptor"
        private const val NOTIFICATION_ID = 1
        private const val PROTOCOL = "EduShare"

        /**
         * The running server, or null outside the service's lifetime.
         */
        @Volatile var emisor: EmisorServer? = null
        @Volatile var miracastSearching = false
        @Volatile var miracastAvailable = false
        @Volatile var miracastLocked = false
    }
}
