package com.elvania.miracastreceiver.service

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.elvania.miracastreceiver.R
import com.elvania.miracastreceiver.discovery.DeviceInfoProvider
import com.elvania.miracastreceiver.emisor.EmisorServer
import com.elvania.miracastreceiver.shell.HelperController
import com.elvania.miracastreceiver.shell.LocalAdb
import com.elvania.miracastreceiver.shell.WfdHelper
import com.elvania.miracastreceiver.ui.MainActivity
import com.elvania.miracastreceiver.ui.MosaicActivity
import com.elvania.miracastreceiver.ui.Panels
import com.elvania.miracastreceiver.ui.ReceiverMenu
import com.elvania.miracastreceiver.util.AppSettings
import com.elvania.miracastreceiver.util.SessionState
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import stubs.AdbdStandIn
import stubs.PhoneStandIn

@RunWith(RobolectricTestRunner::class)
class CastReceiverServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so the daemon is started on the fixed port 5555
     * per test and must be closed in tearDown before the next one.
     */
    private val adbd = AdbdStandIn.start(5555)
    private lateinit var service: ServiceController<CastReceiverService>

    @After
    fun tearDown() {
        // A service a test leaves running must not keep the phones' port.
        CastReceiverService.emisor?.close()
        HelperController.stop()
        adbd.close()
    }

    /**
     * Each turn runs the main looper's pending work before sleeping, so posted callbacks can make
     * the condition true. It gives up after 20 s.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Pops queued intents until the first null. Besides returning them, a call empties the queue,
     * so later checks see only new starts.
     */
    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }.toList()

    private fun bringUp(intent: Intent? = null) {
        // Once a controller exists, the intent is delivered to that same service instance instead
        // of creating a second one.
        service = (if (::service.isInitialized) service.withIntent(intent) else
            Robolectric.buildService(CastReceiverService::class.java, intent).create()).startCommand(0, 0)
        // Returns only after the service has finished looking for Miracast support.
        waitFor { !CastReceiverService.miracastSearching }
    }

    private fun settings(): android.app.Dialog {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Panels.showSettings(activity, activity)
        return ShadowDialog.getLatestDialog()
    }

    /**
     * The device name the helper is expected to run under.
     */
    private fun name() = DeviceInfoProvider(app).getDeviceName()

    /**
     * Reads the global ADB_ENABLED setting, taken as 0 when it is unset.
     */
    private fun debugBridge() = Settings.Global.getInt(app.contentResolver, Settings.Global.ADB_ENABLED, 0)

    @Test
    fun serviceBringsTheHelperUpAndSettingsSayMiracastIsMissing() {
        bringUp()
        assertTrue(HelperController.isCurrent(name(), true))
        // Off a device the helper cannot make a Wi-Fi Display sink: deaf.
        val panel = settings()
        assertEquals(app.getString(R.string.miracast_missing),
            panel.findViewById<TextView>(R.id.tv_miracast_state).text.toString())
        assertEquals(View.VISIBLE, panel.findViewById<View>(R.id.btn_miracast_howto).visibility)
        service.destroy()
        // Destroying the service stops the helper, so ping eventually fails.
        waitFor { !HelperController.ping() }
    }

    @Test
    fun theMiracastSwitchRestartsTheHelperQuiet() {
        bringUp()
        // Turning the switch off records a start of the service with the MIRACAST action. The next
        // line delivers it.
        settings().findViewById<SwitchCompat>(R.id.switch_miracast).isChecked = false
        // single() also asserts that exactly one such intent was recorded.
        bringUp(started().single { it.action == "com.elvania.miracastreceiver.action.MIRACAST" })
        assertFalse(AppSettings.isMiracastEnabled(app))
        assertTrue(HelperController.isCurrent(name(), false))
    }

    @Test
    fun bootWithAutoStartOffStartsNothingAndClosesTheBridgeTheAppOpened() {
        // Without this permission the service could not change the global ADB setting.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        Robolectric.buildService(CastReceiverService::class.java).create()
        // Creating the service alone, with no start command, is enough to turn the bridge on.
        waitFor { debugBridge() == 1 }
        settings().findViewById<SwitchCompat>(R.id.switch_auto_start).isChecked = false
        // Drops the starts recorded so far, so the final check sees only what the boot broadcast
        // caused.
        started()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        waitFor { debugBridge() == 0 }
        assertEquals(emptyList<Intent>(), started())
    }

    @Test
    fun afterAnUpdateAResponsiveHelperStartsTheService() {
        AppSettings.setAutoStartOnBoot(app, false)
        // The helper runs before the broadcast, so it can answer when the update is handled, even
        // with auto-start off.
        assertTrue(HelperController.start(app, "Aula", false))
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        var intent: Intent? = null
        // nextStartedService removes the intent it returns, so also{} keeps it for the checks
        // below.
        waitFor { shadowOf(app).nextStartedService?.also { intent = it } != null }
        assertEquals(CastReceiverService::class.java.name, intent!!.component!!.className)
        // Started from the boot, the service opens the board's screen.
        bringUp(intent)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun aPhoneOnTheWallMakesTheSessionAndTheMenuDisconnectsIt() {
        // This test stands where the helper listens, to hear what the service sends it.
        ServerSocket(47236, 8, InetAddress.getLoopbackAddress()).use { helper ->
            helper.soTimeout = 10_000
            // Each call accepts one new connection and reads a single line, so each message is
            // expected on its own connection. The 10 s timeout turns a missing message into a
            // failure.
            fun heard() = helper.accept().use { it.getInputStream().bufferedReader().readLine() }
            service = Robolectric.buildService(CastReceiverService::class.java).create()
            val phone = PhoneStandIn.connect("127.0.0.1", EmisorServer.PORT, "Ana", null)
            waitFor { SessionState.active }
            // The start of a session opens the mosaic screen.
            assertEquals(MosaicActivity::class.java.name,
                shadowOf(app).nextStartedActivity.component!!.className)
            val panel = settings()
            assertEquals("Ana", panel.findViewById<TextView>(R.id.tv_session_who).text.toString())
            ReceiverMenu.show(Robolectric.buildActivity(MainActivity::class.java).setup().get())
            val menu = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("Ana", menu.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
            // Empties the queue so that single() below finds only the start made by the disconnect
            // button.
            started()
            menu.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // The button only records a start command. Delivering it to the running service is
            // what ends the session.
            service.withIntent(started().single()).startCommand(0, 0)
            waitFor { !SessionState.active && phone.ended() }
            // The helper hears the session begin, then the drop, then the return to idle, in that
            // order.
            assertEquals(listOf("busy", "drop", "idle"), listOf(heard(), heard(), heard()))
            service.destroy()
        }
    }

    @Test
    fun adbAuthorizationAndHelperRules() {
        // A known key is let in on its signature; a new key's signature is refused and the key
        // is offered again.
        assertNotNull(LocalAdb.shell(app, "true"))
        assertNotNull(LocalAdb.shell(app, "true"))
        assertEquals(1, adbd.allowed.size)
        // Deleting the stored key makes the next call generate a new one, which the daemon must
        // authorize again.
        File(app.filesDir, "adbkey").delete()
        assertNotNull(LocalAdb.shell(app, "true"))
        assertEquals(2, adbd.allowed.size)

        // A helper answering in another mode or under another name is not current; the same
        // start again costs no shell.
        assertTrue(HelperController.start(app, "Aula", true))
        assertFalse(HelperController.isCurrent("Aula", false))
        assertFalse(HelperController.isCurrent("Sala", true))
        // Counts the shell commands run so far, so a repeat start can be shown to add none.
        val shells = adbd.ran.size
        assertTrue(HelperController.start(app, "Aula", true))
        assertEquals(shells, adbd.ran.size)
        // A helper still running under another name, as after the app restarts, is relaunched.
        HelperController.stop()
        // Runs the helper in this process under another name, as a leftover from an earlier run
        // would be.
        thread { WfdHelper.main(arrayOf("listen", "Sala", "t")) }
        waitFor { HelperController.ping() }
        assertTrue(HelperController.start(app, "Aula", true))
        // Only commands after the earlier count are searched, for an app_process launch under the
        // new name.
        assertTrue(adbd.ran.drop(shells).any { "app_process" in it && "Aula" in it })

        adbd.close()
        // With no daemon to reach, shell gives null.
        assertNull(LocalAdb.shell(app, "true"))
    }
}
