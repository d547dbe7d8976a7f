/*
 * Shows the board's idle screen, starts CastReceiverService and wires each button to a panel or a
 * link. A gallery coroutine loops over slides with a cross-fade, and its Job is kept so
 * startGallery can cancel it before starting again. Three more coroutines run on lifecycleScope: a
 * content sync that restarts the gallery when it reports true, an update check followed by one
 * refresh, and a refresh every second while resumed. refresh reads static state from LocalAdb,
 * CastReceiverService, NetworkUtils, SessionState and Updater, so the screen only polls that
 * state. Panels calls back through Host to rename, stop the receiver or restart the gallery.
 */
package com.elvania.miracastreceiver.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.elvania.miracastreceiver.R
import com.elvania.miracastreceiver.content.ContentStore
import com.elvania.miracastreceiver.databinding.ActivityMainBinding
import com.elvania.miracastreceiver.discovery.DeviceInfoProvider
import com.elvania.miracastreceiver.service.CastReceiverService
import com.elvania.miracastreceiver.shell.LocalAdb
import com.elvania.miracastreceiver.update.Updater
import com.elvania.miracastreceiver.util.AppSettings
import com.elvania.miracastreceiver.util.Language
import com.elvania.miracastreceiver.util.NetworkUtils
import com.elvania.miracastreceiver.util.SessionState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The idle board screen: the board's name and state, the gallery behind them, and the buttons
 * that open the panels. Starting it starts the receiver service.
 */
class MainActivity : AppCompatActivity(), Panels.Host {

    /**
     * Assigned in onCreate before any listener or coroutine can read it; refresh and show only run
     * from main-thread callbacks and lifecycleScope coroutines.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * The running slide loop. Without cancelling it, a second loop would alternate its slides with
     * this one's.
     */
    private var gallery: Job? = null
    /** The slide on screen, for its "learn more" link. */
    private var slide: Slide? = null

    /**
     * Resources the activity loads come from the context returned by Language.wrap, not from the
     * raw base.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(Language.wrap(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The activity starts the service on every create; rename sends the same plain start
        // again.
        startService(Intent(this, CastReceiverService::class.java))

        // Read once here; after a rename, rename sets the label itself.
        binding.tvDeviceName.text = DeviceInfoProvider(this).getDeviceName()
        binding.btnHowto.setOnClickListener {
            // Reads the name again on each tap, so the how-to panel shows a name changed since
            // onCreate.
            Panels.showHowTo(this, DeviceInfoProvider(this).getDeviceName())
        }
        binding.btnSettings.setOnClickListener { Panels.showSettings(this, this) }
        // The update row is in the settings.
        binding.btnUpdate.setOnClickListener { Panels.showSettings(this, this) }
        binding.btnMore.setOnClickListener {
            // With no slide on screen, or a slide without a link, the tap does nothing; show also
            // hides the button in that case.
            val link = slide?.link ?: return@setOnClickListener
            try {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this, R.string.no_browser, Toast.LENGTH_LONG).show()
            }
        }
        startGallery()

        // The contents and the update check go out once a day; each its own way, so a slow host
        // does not hold up the other.
        val app = applicationContext
        // Only a true result restarts the gallery from its first slide. On false the running loop
        // keeps going. The application context goes to the IO work, not the activity.
        lifecycleScope.launch {
            if (withContext(Dispatchers.IO) { ContentStore.syncDaily(app) }) startGallery()
        }
        lifecycleScope.launch {
            withContext(Dispatchers.IO) { Updater.check(app) }
            // Refreshes once after the check, so the update button follows the result even if the
            // screen is not resumed yet.
            refresh()
        }
        // The state lines follow the service every second while the screen is in front.
        lifecycleScope.launch {
            // repeatOnLifecycle cancels this loop when the screen leaves RESUMED and starts it
            // again on return, so nothing polls in the background.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                while (true) { refresh(); delay(1_000) }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one right after onCreate.
        Updater.resumeInstall(this)
    }

    private fun refresh() {
        // The first true case wins. For example, if the service reports both searching and
        // available, "starting" is shown. An authorization wait outranks both.
        val (status, color) = when {
            LocalAdb.waitingForAuthorization -> R.string.status_authorize to R.color.warning
            CastReceiverService.miracastSearching -> R.string.status_starting to R.color.text_secondary
            CastReceiverService.miracastAvailable -> R.string.status_ready_all to R.color.success
            else -> R.string.status_ready_no_miracast to R.color.success
        }
        binding.tvStatus.setText(status)
        binding.statusDot.backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(this, color))

        // A null address shows the "none" text, the no-network icon and the warning. Any address
        // hides the warning.
        val ip = NetworkUtils.getLocalIpAddress()
        binding.tvNetwork.text = ip ?: getString(R.string.net_none)
        binding.ivNetwork.setImageResource(if (ip != null) R.drawable.ic_net_wifi else R.drawable.ic_net_none)
        binding.tvWarning.setText(R.string.warn_no_network)
        binding.tvWarning.visibility = if (ip == null) View.VISIBLE else View.GONE

        binding.tvSession.visibility = if (SessionState.active) View.VISIBLE else View.GONE
        // A null sender falls back to the unknown-sender string. The protocol is passed as it is.
        if (SessionState.active) binding.tvSession.text = getString(R.string.session_line,
            SessionState.sender ?: getString(R.string.session_unknown_sender), SessionState.protocol)

        binding.btnUpdate.visibility = if (Updater.available(this) != null) View.VISIBLE else View.GONE
    }

    /** Starts the gallery again from its first slide, or the plain background when it is off. */
    private fun startGallery() {
        // Cancelled before both branches, so an old loop cannot paint over the plain background.
        gallery?.cancel()
        if (!AppSettings.isBackgroundsEnabled(this)) {
            slide = null
            binding.bgBack.setImageDrawable(null)
            binding.bgFront.setImageResource(R.drawable.bg_plain)
            binding.slideInfo.visibility = View.GONE
            // An empty column list clears any poem left by the last slide.
            PoemLayout.render(binding.poemColumns, emptyList())
            return
        }
        val app = applicationContext
        gallery = lifecycleScope.launch {
            // The day's contents first, then the built-in art.
            val slides = withContext(Dispatchers.IO) { ContentStore.load(app) } + SLIDES
            // The list repeats until the job is cancelled; the loop never ends on its own.
            while (true) for (next in slides) {
                // A slide with a file is decoded off the main thread. If decodeFile yields null,
                // show falls back to imageRes.
                val picture = next.imageFile?.let {
                    withContext(Dispatchers.IO) { BitmapFactory.decodeFile(it.path) }
                }
                show(next, picture)
                // A slide's own seconds are used only when above zero. For example, 8 waits 8_000
                // ms, while 0 or -1 waits 20_000 ms.
                delay((next.seconds.takeIf { it > 0 } ?: 20) * 1_000L)
            }
        }
    }

    private fun show(next: Slide, picture: Bitmap?) {
        // Set first, so the More button always opens the slide now on screen.
        slide = next
        // The new picture fades in over the previous one.
        binding.bgBack.setImageDrawable(binding.bgFront.drawable)
        if (picture != null) binding.bgFront.setImageBitmap(picture)
        else binding.bgFront.setImageResource(next.imageRes)
        binding.bgFront.alpha = 0f
        binding.bgFront.animate().alpha(1f).setDuration(800)

        binding.slideInfo.visibility = View.VISIBLE
        // A slide with no kind is labelled as art.
        line(binding.tvSlideKind, next.kind ?: getString(R.string.slide_kind_art))
        line(binding.tvSlideTitle, next.title)
        line(binding.tvSlideSubtitle, next.subtitle)
        line(binding.tvSlideCredit, next.credit)
        binding.btnMore.visibility = if (next.link != null) View.VISIBLE else View.GONE
        PoemLayout.render(binding.poemColumns, next.columns)
    }

    /** Empty lines are hidden. */
    private fun line(view: TextView, text: String?) {
        // Null and "" are hidden, but a blank string such as " " stays visible.
        view.text = text
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * The dialog is prefilled with the current name. onDone runs only after a non-blank save;
     * Cancel leaves everything as it was.
     */
    override fun rename(onDone: () -> Unit) {
        val names = DeviceInfoProvider(this)
        val input = EditText(this).apply {
            setHint(R.string.rename_hint)
            setText(names.getDeviceName())
            setSingleLine()
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.rename_title).setMessage(R.string.rename_message).setView(input)
            .setPositiveButton(R.string.save) { _, _ ->
                // A blank name is refused and the old one stays.
                val name = input.text.toString().trim()
                if (name.isEmpty()) return@setPositiveButton
                names.setDeviceName(name)
                binding.tvDeviceName.text = name
                // A plain start makes the service restart its helper under the new name.
                startService(Intent(this, CastReceiverService::class.java))
                onDone()
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    override fun stopReceiver() {
        // The service is stopped before the task is removed, so nothing keeps running after the
        // screen closes.
        stopService(Intent(this, CastReceiverService::class.java))
        finishAndRemoveTask()
    }

    /**
     * Restarting the gallery applies the new setting at once, from its first slide or with the
     * plain background.
     */
    override fun backgroundsChanged() = startGallery()
}
