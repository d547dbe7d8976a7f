package com.elvania.miracastreceiver.update

import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.elvania.miracastreceiver.R
import com.elvania.miracastreceiver.ui.MainActivity
import com.elvania.miracastreceiver.ui.Panels
import com.elvania.miracastreceiver.util.AppSettings
import com.elvania.miracastreceiver.util.SessionState
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.WebStandIn

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {

    @get:Rule val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Byte i holds i*7 cut to 8 bits; for example, i = 40 gives 280, stored as 24. Its SHA-256 is
     * the hash that publish advertises by default.
     */
    private val apk = ByteArray(300_000) { (it * 7).toByte() }
    private lateinit var web: WebStandIn

    @Before fun serve() {
        File(tmp.root, "app.apk").writeBytes(apk)
        web = WebStandIn.start(tmp.root, 0, true)
        // Every update check reads whatever info.json the last publish call wrote.
        AppSettings.prefs(app).edit().putString(AppSettings.KEY_UPDATE_URL, web.url("info.json")).apply()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
    }

    @After fun stop() {
        web.close()
        // Resets the busy flag so that a test failing mid-way cannot leave the next test in the
        // busy state.
        SessionState.active = false
    }

    /**
     * The versionName is always "1.9.7", so the expected update_available text uses that name. A
     * wrong sha or a different link is passed in only where a test needs one.
     */
    private fun publish(code: Int, link: String = web.url("app.apk"), sha: String = sha256(apk)) =
        File(tmp.root, "info.json").writeText(
            """{"versionCode": $code, "versionName": "1.9.7", "apk": "$link", "sha256": "$sha", "notas": "n"}"""
        )

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** The settings panel opened as the app opens it: its update row and state line. */
    private fun openRow(): Pair<View, TextView> {
        // Today's check counts as done, so the screen's own check at start leaves the row's taps alone.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("America/Lima") }.format(Date())
        // The test uses commit, not apply, so the date is stored before the activity below is set
        // up and runs its start-up check.
        app.getSharedPreferences("actualizacion", 0).edit().putString("checked", today).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Panels.showSettings(activity, activity)
        return row(ShadowDialog.getLatestDialog())
    }

    private fun row(panel: Dialog): Pair<View, TextView> =
        panel.findViewById<View>(R.id.row_update) to panel.findViewById(R.id.tv_update)

    private fun until(check: () -> Boolean) {
        // Waits at most 60 seconds. Each round runs the main looper's posted work, so UI updates
        // land, then sleeps 20 ms so background threads can progress. The final assertTrue fails
        // the test if the time runs out.
        val end = System.currentTimeMillis() + 60_000
        while (!check() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(check())
    }

    private fun tap(row: View, state: TextView, text: Int, vararg args: Any) {
        row.performClick()
        // The expected text is formatted with the same arguments as the app's, for example
        // update_available with "1.9.7".
        val expected = app.getString(text, *args)
        until { state.text.toString() == expected }
    }

    /** Waits for the thread that Updater.install starts, then counts the install sessions. */
    private fun installs(): Int {
        // Joins every thread named update-install, for up to 60 seconds each, so the session count
        // is read only after the install work has finished.
        Thread.getAllStackTraces().keys.filter { it.name == "update-install" }.forEach { it.join(60_000) }
        return app.packageManager.packageInstaller.allSessions.size
    }

    @Test fun updatePillOpensTheRowThatDownloadsVerifiesAndInstalls() {
        publish(77)
        // The screen's own check at start finds the update and shows the pill, which opens the settings.
        val pill = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            .findViewById<View>(R.id.btn_update)
        // The start-up check runs on another thread, so the pill becomes visible only after some
        // polling.
        until { pill.visibility == View.VISIBLE }
        pill.performClick()
        val (row, state) = row(ShadowDialog.getLatestDialog())
        assertEquals(app.getString(R.string.update_available, "1.9.7"), state.text.toString())
        val shown = mutableListOf<String>()
        // until sees only the final text, so this listener records every intermediate state. The
        // test uses it to prove that the progress text at 0 appeared during the download.
        state.doAfterTextChanged { shown += it.toString() }
        tap(row, state, R.string.update_ready)
        assertTrue(app.getString(R.string.update_downloading, 0) in shown)
        assertEquals(1, installs())
    }

    @Test fun rowShowsBusyCurrentFailedAndUnreachable() {
        val (row, state) = openRow()
        SessionState.active = true
        tap(row, state, R.string.update_busy)
        SessionState.active = false
        // With versionCode 76 published, the row reports no update. With 77, it reports one.
        publish(76)
        tap(row, state, R.string.update_current)
        // A download that does not match the published sha256 is dropped, not kept as ready.
        publish(77, sha = "0".repeat(64))
        // The first tap after publishing 77 only finds the update. The second tap downloads it,
        // and the download fails the all-zero hash.
        tap(row, state, R.string.update_available, "1.9.7")
        tap(row, state, R.string.update_failed)
        // The update folder is absent or empty, in the external cache or in the internal cache
        // when there is no external one.
        assertTrue(File(app.externalCacheDir ?: app.cacheDir, "update").listFiles().isNullOrEmpty())
        // With the server gone, the next tap's check cannot reach info.json.
        web.close()
        tap(row, state, R.string.update_unreachable)
    }

    @Test fun onlyHttpsApkLinksAreAccepted() {
        // The same file is linked over http instead of https, and that is enough for the check to
        // report nothing.
        publish(77, link = web.url("app.apk").replace("https:", "http:"))
        assertFalse(Updater.check(app, true))
        assertNull(Updater.available(app))
    }

    @Test fun readyDownloadGoesStraightToInstallOrAsksPermission() {
        publish(77)
        assertTrue(Updater.check(app, true))
        // The empty callback ignores download progress. Closing the server afterwards shows that
        // the row's ready state comes from the kept file, not from a new check.
        Updater.download(app, Updater.available(app)!!) {}
        web.close()
        val (row, state) = openRow()
        assertEquals(app.getString(R.string.update_ready), state.text.toString())
        tap(row, state, R.string.update_ready)
        assertEquals(1, installs())
        // With the install permission revoked, a tap opens the system screen for unknown sources,
        // and the install count stays at 1.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        tap(row, state, R.string.update_allow)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        assertEquals(1, installs())
    }

    @Test fun installReceiverStartsTheConfirmation() {
        // Sends the pending-user-action status with a confirmation intent inside. The receiver
        // must start that intent, adding FLAG_ACTIVITY_NEW_TASK because a receiver has no activity
        // task.
        app.sendBroadcast(
            Intent(app, InstallReceiver::class.java)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, Intent("confirmar"))
        )
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedActivity
        assertEquals("confirmar", started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
