/*
 * Builds the receiver's two bottom-sheet dialogs and fills them from AppSettings, SessionState,
 * CastReceiverService and Updater. bottomPanel creates every sheet; showHowTo fills in the casting
 * steps and a QR code of the emisor link; showSettings binds each settings row and hands the
 * session row, the Miracast switch and the update row to private helpers. Actions that reach
 * beyond the panel go back through Host. The Miracast row polls the service once a second while
 * the panel shows, and the update row runs its check and download on the IO dispatcher inside the
 * activity's lifecycleScope, writing every step to one TextView.
 */
package com.elvania.miracastreceiver.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.elvania.miracastreceiver.BuildConfig
import com.elvania.miracastreceiver.R
import com.elvania.miracastreceiver.discovery.DeviceInfoProvider
import com.elvania.miracastreceiver.emisor.EmisorServer
import com.elvania.miracastreceiver.emisor.Mosaic
import com.elvania.miracastreceiver.service.CastReceiverService
import com.elvania.miracastreceiver.update.Updater
import com.elvania.miracastreceiver.util.AppSettings
import com.elvania.miracastreceiver.util.Language
import com.elvania.miracastreceiver.util.NetworkUtils
import com.elvania.miracastreceiver.util.SessionState
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The receiver's bottom panels: "How to cast" (how a remote device finds us) and Settings (the
 * name and the receiver's preferences).
 */
object Panels {

    /** Actions the panels hand back to the screen that opened them. */
    interface Host {
        /**
         * showSettings passes a callback that reads the device name again into the name row.
         */
        fun rename(onDone: () -> Unit)
        fun stopReceiver()
        fun backgroundsChanged()
    }

    /**
     * Each call builds a new dialog. When the window exists, it is pinned to the bottom, stretched
     * to full width and sized to its content; a touch outside cancels it.
     */
    internal fun bottomPanel(activity: Activity, layout: Int): Dialog =
        Dialog(activity, R.style.EduShare_BottomPanel).apply {
            setContentView(layout)
            setCanceledOnTouchOutside(true)
            window?.apply { setGravity(Gravity.BOTTOM); setLayout(MATCH_PARENT, WRAP_CONTENT) }
        }

    fun showHowTo(activity: Activity, deviceName: String) {
        val panel = bottomPanel(activity, R.layout.panel_howto)
        // With Miracast on, the PC steps also cover Windows; otherwise the Android section is hidden
        if (AppSettings.isMiracastEnabled(activity)) {
            panel.findViewById<TextView>(R.id.tv_howto_pc).text =
                activity.getString(R.string.how_pc_steps) + "\n" +
                activity.getString(R.string.how_windows_steps)
        } else {
            panel.findViewById<View>(R.id.how_android).visibility = View.GONE
            panel.findViewById<TextView>(R.id.tv_howto_emisor_title).setText(R.string.how_android_title)
        }
        panel.findViewById<TextView>(R.id.tv_howto_name).text =
            activity.getString(R.string.howto_search_name, deviceName)
        // A null address shows as a dash in the steps. emisorLink looks the address up again on
        // its own, so the text and the QR code come from separate lookups.
        val ip = NetworkUtils.getLocalIpAddress()
        panel.findViewById<TextView>(R.id.tv_howto_emisor).text =
            activity.getString(R.string.how_emisor_steps, deviceName, ip ?: "—")

        // The LAN link as a QR code, as an alternative to entering the IP by hand
        val qr = panel.findViewById<ImageView>(R.id.iv_howto_qr)
        val link = emisorLink(deviceName)
        // With no address the QR image is hidden rather than left blank; 360 is the bitmap side in
        // pixels.
        if (link != null) qr.setImageBitmap(qrBitmap(link, 360)) else qr.visibility = View.GONE
        panel.show()
    }

    /** The emisor link for this receiver's LAN address, or null without one. */
    internal fun emisorLink(deviceName: String): String? {
        // Returns null with no LAN address, and showHowTo then hides the QR code. The device name
        // is URI-encoded so that spaces or ampersands cannot break the query.
        val ip = NetworkUtils.getLocalIpAddress() ?: return null
        return "https://descarga.example/e/?a=$ip:${EmisorServer.PORT}&n=" + Uri.encode(deviceName)
    }

    internal fun qrBitmap(text: String, size: Int): Bitmap {
        // MARGIN 1 keeps the quiet zone to one module, and the matrix is scaled to size by size.
        val matrix = QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1)
        )
        // Pixels fill row by row: index i is column i % size and row i / size. For size 360, i =
        // 725 is column 5 of row 2. Set modules become black and the rest white.
        val pixels = IntArray(size * size) { i ->
            if (matrix[i % size, i / size]) Color.BLACK else Color.WHITE
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }

    fun showSettings(activity: AppCompatActivity, host: Host) {
        val panel = bottomPanel(activity, R.layout.panel_settings)
        bindSession(panel, activity)
        panel.findViewById<View>(R.id.btn_disconnect)
            .setOnClickListener { ReceiverMenu.disconnect(activity); panel.dismiss() }

        val nameValue = panel.findViewById<TextView>(R.id.tv_name_value)
        // A new DeviceInfoProvider is built for each read, so the row shows the name as it is
        // stored at that moment.
        nameValue.text = DeviceInfoProvider(activity).getDeviceName()
        panel.findViewById<View>(R.id.row_name).setOnClickListener {
            host.rename { nameValue.text = DeviceInfoProvider(activity).getDeviceName() }
        }

        val screensValue = panel.findViewById<TextView>(R.id.tv_screens_value)
        screensValue.text = screensLabel(activity, AppSettings.getScreens(activity))
        panel.findViewById<View>(R.id.row_screens).setOnClickListener {
            // Options are sorted smallest first. The checked item is the index of the saved count;
            // indexOf gives -1 when the saved value is not offered, and then nothing is checked.
            val options = Mosaic.OFFERED_MAX.sorted()
            AlertDialog.Builder(activity).setTitle(R.string.row_screens).setSingleChoiceItems(
                options.map { screensLabel(activity, it) }.toTypedArray(),
                options.indexOf(AppSettings.getScreens(activity))
            ) { dialog, which ->
                AppSettings.setScreens(activity, options[which])
                // Also pushes the new maximum to the emisor if the service has one running; with
                // none, only the stored setting changes.
                CastReceiverService.emisor?.setMax(options[which])
                screensValue.text = screensLabel(activity, options[which])
                dialog.dismiss()
            }.setNegativeButton(R.string.menu_close, null).show()
        }
        panel.findViewById<View>(R.id.btn_language).setOnClickListener {
            // The callback passed here dismisses the settings panel.
            Language.choose(activity) { panel.dismiss() }
        }

        val confirm = panel.findViewById<SwitchCompat>(R.id.switch_confirm)
        confirm.isChecked = AppSettings.isConfirmRequired(activity)
        // Each switch writes its setting as soon as it flips; there is no separate save step.
        confirm.setOnCheckedChangeListener { _, on -> AppSettings.setConfirmRequired(activity, on) }
        val autoStart = panel.findViewById<SwitchCompat>(R.id.switch_auto_start)
        autoStart.isChecked = AppSettings.isAutoStartOnBoot(activity)
        autoStart.setOnCheckedChangeListener { _, on ->
            AppSettings.setAutoStartOnBoot(activity, on)
        }

        val backgrounds = panel.findViewById<SwitchCompat>(R.id.switch_backgrounds)
        backgrounds.isChecked = AppSettings.isBackgroundsEnabled(activity)
        backgrounds.setOnCheckedChangeListener { _, on ->
            AppSettings.setBackgroundsEnabled(activity, on)
            // The host is notified only after the setting is stored, so anything it reads already
            // sees the new value.
            host.backgroundsChanged()
        }
        bindMiracast(activity, panel)

        panel.findViewById<TextView>(R.id.tv_version).text =
            activity.getString(R.string.version_label, BuildConfig.VERSION_NAME)
        bindUpdate(activity, panel)
        panel.findViewById<View>(R.id.btn_credits).setOnClickListener {
            AlertDialog.Builder(activity)
                .setTitle(R.string.credits_title).setMessage(R.string.credits_text)
                .setPositiveButton(R.string.credits_close, null).show()
        }

        panel.findViewById<View>(R.id.row_stop).setOnClickListener {
            // Only while a session is active does the warning gain a second paragraph naming the
            // sender, or the unknown-sender text when there is no sender.
            val message = buildString {
                append(activity.getString(R.string.stop_confirm))
                if (SessionState.active) {
                    append("\n\n")
                    append(activity.getString(R.string.stop_confirm_session,
                        SessionState.sender ?: activity.getString(R.string.session_unknown_sender)))
                }
            }
            AlertDialog.Builder(activity)
                .setTitle(R.string.menu_stop).setMessage(message)
                .setPositiveButton(R.string.stop_action) { _, _ ->
                    panel.dismiss(); host.stopReceiver()
                }
                .setNegativeButton(R.string.cancel, null).show()
        }
        panel.show()
    }

    /** The session row only shows while there is a session, with who is casting and how. */
    private fun bindSession(panel: Dialog, activity: AppCompatActivity) {
        val row = panel.findViewById<View>(R.id.row_session)
        // A null protocol means no session, so the row is hidden and nothing else is bound.
        // Otherwise the row is made visible explicitly.
        val how = SessionState.protocol ?: run { row.visibility = View.GONE; return }
        row.visibility = View.VISIBLE
        panel.findViewById<TextView>(R.id.tv_session_who).text =
            SessionState.sender ?: activity.getString(R.string.session_unknown_sender)
        panel.findViewById<TextView>(R.id.tv_session_how).text =
            activity.getString(R.string.session_how, how)
    }

    /**
     * Only a count of 1 uses a word; any other count is shown as its digits, so 4 gives "4".
     */
    private fun screensLabel(context: Context, screens: Int): String = when (screens) {
        1 -> context.getString(R.string.screens_one)
        else -> screens.toString()
    }

    /**
     * Binds the Miracast switch and its state line; the switch only asks the service to toggle
     * Miracast, and the state line shows what the service reports.
     */
    private fun bindMiracast(activity: AppCompatActivity, panel: Dialog) {
        val miracast = panel.findViewById<SwitchCompat>(R.id.switch_miracast)
        val state = panel.findViewById<TextView>(R.id.tv_miracast_state)
        val howto = panel.findViewById<View>(R.id.btn_miracast_howto)
        howto.setOnClickListener { showEnableMiracast(activity, panel) }
        // While the service holds Miracast locked, a toggle is refused and reported as busy
        val blocked = Ref.BooleanRef()
        // applying is raised while applyMiracast sets the switch, so the listener ignores that
        // change. The Ref holders let the listener, the poller and applyMiracast share both flags.
        val applying = Ref.BooleanRef()
        miracast.setOnCheckedChangeListener { _, on ->
            if (applying.element) return@setOnCheckedChangeListener
            // While the lock holds, no intent is sent; applyMiracast puts the switch back to the
            // stored setting and shows the busy text.
            if (CastReceiverService.miracastLocked) {
                blocked.element = true
                applyMiracast(activity, applying, miracast, blocked, state, howto)
                return@setOnCheckedChangeListener
            }
            // The listener writes no setting itself. Within a second the poll sets the switch from
            // AppSettings.isMiracastEnabled, so it stays where the user put it only if that
            // setting changes.
            activity.startService(Intent(activity, CastReceiverService::class.java)
                .setAction("com.elvania.miracastreceiver.action.MIRACAST").putExtra("on", on))
            // Gives immediate feedback until the next poll replaces it with the state the service
            // reports.
            if (on) showMiracastState(state, activity, howto,
                R.string.miracast_starting, R.color.text_secondary)
            else showMiracastState(state, activity, howto,
                R.string.miracast_off, R.color.text_secondary)
        }
        // Syncs the switch and the text once at bind time, before the first poll.
        applyMiracast(activity, applying, miracast, blocked, state, howto)
        // Refresh the state every second while the panel is showing
        state.postDelayed(object : Runnable {
            override fun run() {
                // Stops rescheduling once the panel is no longer showing. The first run comes a
                // second after binding, and showSettings has shown the panel by then.
                if (!panel.isShowing) return
                applyMiracast(activity, applying, miracast, blocked, state, howto)
                state.postDelayed(this, 1_000)
            }
        }, 1_000)
    }

    private fun showMiracastState(
        state: TextView, activity: AppCompatActivity, howto: View,
        text: Int, color: Int, how: Boolean = false
    ) {
        state.setText(text)
        state.setTextColor(ContextCompat.getColor(activity, color))
        howto.visibility = if (how) View.VISIBLE else View.GONE
    }

    private fun applyMiracast(
        activity: AppCompatActivity, applying: Ref.BooleanRef,
        miracast: SwitchCompat, blocked: Ref.BooleanRef,
        state: TextView, howto: View
    ) {
        val wanted = AppSettings.isMiracastEnabled(activity)
        // Setting the switch here must not be taken for a user toggle
        applying.element = true
        miracast.isChecked = wanted
        applying.element = false
        // blocked can only be cleared here, never set. Once miracastLocked turns false it drops
        // and the normal state shows again.
        blocked.element = blocked.element && CastReceiverService.miracastLocked
        // The first match wins: busy, then off, then on, then starting. Example: Miracast wanted,
        // service neither available nor searching, so the missing warning shows along with the
        // how-to button.
        when {
            blocked.element -> showMiracastState(state, activity, howto,
                R.string.miracast_busy, R.color.warning)
            !wanted -> showMiracastState(state, activity, howto,
                R.string.miracast_off, R.color.text_secondary)
            CastReceiverService.miracastAvailable ->
                showMiracastState(state, activity, howto,
                    R.string.miracast_on, R.color.success)
            CastReceiverService.miracastSearching ->
                showMiracastState(state, activity, howto,
                    R.string.miracast_starting, R.color.text_secondary)
            else -> showMiracastState(state, activity, howto,
                R.string.miracast_missing, R.color.warning, how = true)
        }
    }

    /**
     * Explains how to enable Miracast and opens the system settings: developer options when
     * they are on, otherwise device info (where they can be revealed), else the main settings.
     */
    private fun showEnableMiracast(activity: AppCompatActivity, panel: Dialog) {
        // A missing setting counts as 0, which means developer options are off.
        val developer = Settings.Global.getInt(activity.contentResolver,
            Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0
        AlertDialog.Builder(activity)
            .setTitle(R.string.enable_miracast_title)
            .setMessage(if (developer) R.string.enable_miracast_steps
                else R.string.enable_miracast_reveal)
            .setPositiveButton(R.string.enable_miracast_open) { _, _ ->
                panel.dismiss()
                // Tries each screen in order and stops at the first that starts. listOfNotNull
                // drops developer options when they are off, leaving device info and then main
                // settings. A failure is swallowed and the next screen is tried.
                for (action in listOfNotNull(
                    if (developer) Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS else null,
                    Settings.ACTION_DEVICE_INFO_SETTINGS, Settings.ACTION_SETTINGS)) {
                    try { activity.startActivity(Intent(action)); break } catch (_: Exception) { }
                }
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun bindUpdate(activity: AppCompatActivity, panel: Dialog) {
        val context = activity.applicationContext // outlives the panel and the activity
        val state = panel.findViewById<TextView>(R.id.tv_update)
        // Shows what the updater already knows at once, with no network access.
        val known = Updater.available(context)
        if (known != null) bindUpdateState(state, context, activity, known)
        // busy and Updater.downloading together keep repeated taps from starting a second check or
        // download.
        var busy = false
        panel.findViewById<View>(R.id.row_update).setOnClickListener {
            if (busy || Updater.downloading != null) return@setOnClickListener
            // No update while a session is active
            if (SessionState.active) {
                state.setText(R.string.update_busy)
                return@setOnClickListener
            }
            val known = Updater.available(context)
            // If the known update is already downloaded, the tap goes straight to installing and
            // nothing is checked.
            known?.let { Updater.downloaded(context, it) }
                ?.let { bindUpdateInstall(activity, state, it); return@setOnClickListener }
            busy = true
            activity.lifecycleScope.launch {
                state.setText(R.string.update_checking)
                // Updater.check runs on the IO dispatcher, and its result tells whether the server
                // was reached.
                val reachable = withContext(Dispatchers.IO) { Updater.check(context, true) }
                val found = Updater.available(context)
                busy = false
                when {
                    !reachable -> state.setText(R.string.update_unreachable)
                    // A download starts only if an update was already known before this tap.
                    // Example: known null, found v2, so the row only shows that v2 is available.
                    // On the next tap v2 is known but not downloaded, so it checks and then
                    // downloads.
                    found == null || known == null -> bindUpdateState(state, context, activity, found)
                    else -> {
                        bindUpdateProgress(state, activity, 0)
                        val file = withContext(Dispatchers.IO) {
                            // Progress is posted to the view's thread and skipped once
                            // Updater.downloading is null, so no percentage is written after that.
                            Updater.download(context, found) { percent ->
                                state.post {
                                    if (Updater.downloading != null)
                                        bindUpdateProgress(state, activity, percent)
                                }
                            }
                        }
                        when {
                            file == null -> state.setText(R.string.update_failed)
                            // If a session began during the download, install is held back and the
                            // row says ready. A later tap finds the downloaded file and installs
                            // it.
                            SessionState.active -> state.setText(R.string.update_ready)
                            else -> bindUpdateInstall(activity, state, file)
                        }
                    }
                }
            }
        }
    }

    private fun bindUpdateProgress(state: TextView, activity: AppCompatActivity, percent: Int) {
        state.text = activity.getString(R.string.update_downloading, percent)
    }

    /** Shows the update state from what the updater already knows. */
    private fun bindUpdateState(
        state: TextView, context: Context,
        activity: AppCompatActivity, known: Updater.Info?
    ) {
        val downloading = Updater.downloading
        when {
            // A running download wins over every other state; its value is the percent shown.
            downloading != null -> bindUpdateProgress(state, activity, downloading)
            known == null -> state.setText(R.string.update_current)
            Updater.downloaded(context, known) != null -> state.setText(R.string.update_ready)
            else -> state.text = activity.getString(R.string.update_available, known.versionName)
        }
    }

    /** Installs the downloaded file, asking for the install permission first when it is missing. */
    private fun bindUpdateInstall(activity: AppCompatActivity, state: TextView, file: File) {
        // Without install permission nothing is installed. The text is update_allow when
        // askPermission returns true and update_manual otherwise.
        if (!Updater.mayInstall(activity)) {
            state.setText(
                if (Updater.askPermission(activity, file)) R.string.update_allow else R.string.update_manual
            )
            return
        }
        state.setText(R.string.update_ready)
        // The ready text shows first; the lambda switches it to the manual text whenever Updater
        // calls it.
        Updater.install(activity, file) { state.setText(R.string.update_manual) }
    }
}
