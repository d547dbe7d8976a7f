package com.elvania.miracastreceiver.ui

import android.app.LocaleManager
import android.content.DialogInterface
import android.content.res.Configuration
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.elvania.miracastreceiver.R
import com.elvania.miracastreceiver.content.ContentStore
import com.elvania.miracastreceiver.discovery.DeviceInfoProvider
import com.elvania.miracastreceiver.service.CastReceiverService
import com.elvania.miracastreceiver.util.AppSettings
import com.elvania.miracastreceiver.util.NetworkUtils
import com.elvania.miracastreceiver.util.SessionState
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.WebStandIn

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * A getter, so each access returns the application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val folder: File = Files.createTempDirectory("web").toFile()
    private lateinit var web: WebStandIn
    private fun url(path: String) = web.url(path)

    @Before
    fun serve() {
        // Port 0 lets the system pick a free port. url() builds addresses on it.
        web = WebStandIn.start(folder, 0, false)
        // Both daily checks go to this machine, never to their published hosts.
        AppSettings.prefs(app).edit()
            .putString(AppSettings.KEY_CONTENT_URL, url("contenidos"))
            .putString(AppSettings.KEY_UPDATE_URL, url("update.json")).commit()
    }

    @After
    fun reset() {
        // These static fields outlive the activity, so a value left by one test would change the
        // status shown in the next.
        web.close()
        CastReceiverService.miracastSearching = false
        CastReceiverService.miracastAvailable = false
        SessionState.active = false
        SessionState.protocol = null
    }

    /**
     * setup() takes the activity through create, start and resume, so its views are ready on
     * return.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun text(main: MainActivity, id: Int) = main.findViewById<TextView>(id).text.toString()

    /** Idles the main looper until [done] holds, for at most ten seconds. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * performClick's Boolean result is dropped, and the dialog it opened is returned.
     */
    private fun settings(main: MainActivity) =
        main.findViewById<View>(R.id.btn_settings).performClick().let { ShadowDialog.getLatestDialog() }

    @Test
    fun startsWithTheNameAFirstSlideAndTheService() {
        val main = start()
        assertEquals(DeviceInfoProvider(main).getDeviceName(), text(main, R.id.tv_device_name))
        until { text(main, R.id.tv_slide_title) == SLIDES[0].title }
        assertEquals("Obra de arte", text(main, R.id.tv_slide_kind))
        assertEquals(CastReceiverService::class.java.name,
            shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun servedContentsGiveTheDaysSlidesAndAFailedImageIsRetried() {
        // Slide dates are compared as month and day in the Lima time zone. other is tomorrow, so
        // that entry must not be shown today.
        val lima = SimpleDateFormat("MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("America/Lima") }
        val today = lima.format(Date())
        val other = lima.format(Date(System.currentTimeMillis() + 86_400_000))
        // An image from the module's own resources serves as image data for every entry.
        val png = File("src/main/res/drawable/ic_close.png")
        // The relative image name, with collectionId c and id 1, is placed under api/files/c/1,
        // where the entry's image is expected.
        png.copyTo(File(folder, "api/files/c/1/hoy.png"))
        png.copyTo(File(folder, "otro.png"))
        // Three entries: today's, with a relative image and two language fragments; tomorrow's,
        // with an absolute image address; and one without a date, whose image does not exist yet
        // and so answers 404.
        File(folder, "contenidos").writeText("""{"contenidos": [
            {"titulo": "Hoy", "fecha_clave": "$today", "collectionId": "c", "id": "1", "imagen": "hoy.png",
             "fragmentos": [{"idioma": "Español", "texto": "uno\ndos"}, {"idioma": "Runasimi", "texto": "huk\niskay"}]},
            {"titulo": "Otro día", "fecha_clave": "$other", "imagen": "${url("otro.png")}"},
            {"titulo": "Tarde", "imagen": "${url("tarde.png")}"}]}""")
        val main = start()
        until { text(main, R.id.tv_slide_title) == "Hoy" }
        // A header row and two verse rows; no link, no "learn more".
        assertEquals(3, main.findViewById<LinearLayout>(R.id.poem_columns).childCount)
        assertEquals(View.GONE, main.findViewById<View>(R.id.btn_more).visibility)
        // Only today's entry is stored: tomorrow's is skipped and the undated one failed on its
        // image.
        assertEquals(listOf("Hoy"), ContentStore.load(main).map { it.title })
        // The 404 left the day unmarked: the next sync fetches the image, the one after stays home.
        png.copyTo(File(folder, "tarde.png"))
        // syncDaily returns true here because the missing image can now be fetched.
        assertTrue(ContentStore.syncDaily(main))
        assertEquals(listOf("Hoy", "Tarde"), ContentStore.load(main).map { it.title })
        assertFalse(ContentStore.syncDaily(main))
    }

    @Test
    fun howToShowsTheNameTheAddressAndAQr() {
        val main = start()
        main.findViewById<View>(R.id.btn_howto).performClick()
        val panel = ShadowDialog.getLatestDialog()
        val name = DeviceInfoProvider(main).getDeviceName()
        assertTrue(panel.findViewById<TextView>(R.id.tv_howto_name).text.contains(name))
        val steps = panel.findViewById<TextView>(R.id.tv_howto_emisor).text
        val qr = panel.findViewById<ImageView>(R.id.iv_howto_qr)
        val ip = NetworkUtils.getLocalIpAddress()
        // Falls back to an em dash when the device has no local address.
        assertTrue(steps.contains(ip ?: "—"))
        // The QR image is drawn only when there is an address, and is hidden otherwise.
        if (ip != null) assertNotNull(qr.drawable) else assertEquals(View.GONE, qr.visibility)
        // On every machine: the QR of a link of emisorLink's form reads back whole, name and all.
        val link = "https://descarga.example/e/?a=127.0.0.1:47240&n=" + Uri.encode("Aula 3 & B")
        val bitmap = Panels.qrBitmap(link, 360)
        // Copies the bitmap as ARGB ints, the form RGBLuminanceSource reads.
        val pixels = IntArray(360 * 360).also { bitmap.getPixels(it, 0, 360, 0, 0, 360, 360) }
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(360, 360, pixels)))).text
        assertEquals(link, read)
        assertEquals("Aula 3 & B", Uri.parse(read).getQueryParameter("n"))
    }

    @Test
    fun renameRefusesABlankNameAndSavesANewOne() {
        val main = start()
        val old = DeviceInfoProvider(main).getDeviceName()
        val panel = settings(main)
        // Clears earlier starts, so the checks below see only starts caused by a rename.
        shadowOf(app).clearStartedServices()
        fun rename(to: String) {
            panel.findViewById<View>(R.id.row_name).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            (dialog.findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText(to)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A name of spaces is refused: the name stays as it was and the service is not restarted.
        rename("  ")
        assertEquals(old, DeviceInfoProvider(main).getDeviceName())
        assertEquals(old, text(main, R.id.tv_device_name))
        assertNull(shadowOf(app).nextStartedService)
        rename("Aula 3")
        assertEquals("Aula 3", DeviceInfoProvider(main).getDeviceName())
        assertEquals("Aula 3", text(main, R.id.tv_device_name))
        assertEquals("Aula 3", panel.findViewById<TextView>(R.id.tv_name_value).text.toString())
        // Saving a new name starts the service again.
        assertNotNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun backgroundsOffLeaveThePlainBackgroundAndNoSlideInfo() {
        val main = start()
        until { text(main, R.id.tv_slide_title) == SLIDES[0].title }
        settings(main).findViewById<View>(R.id.switch_backgrounds).performClick()
        // Runs 30 seconds of main-looper time, so the background change can finish before the
        // checks.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
        assertFalse(AppSettings.isBackgroundsEnabled(main))
        assertEquals(View.GONE, main.findViewById<View>(R.id.slide_info).visibility)
        // createdFromResId shows that the front image came from the plain background resource.
        assertEquals(R.drawable.bg_plain,
            shadowOf(main.findViewById<ImageView>(R.id.bg_front).drawable).createdFromResId)
    }

    @Test
    fun languageRowSetsTheAppLanguageAndEachLanguageShowsItsOwnStrings() {
        val main = start()
        val panel = settings(main)
        panel.findViewById<View>(R.id.btn_language).performClick()
        val choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        // English is the third entry of the language list.
        assertEquals("English", choice.items[2])
        choice.clickOnItem(2)
        // The choice is stored through LocaleManager as the application locale.
        assertEquals("en", main.getSystemService(LocaleManager::class.java).applicationLocales.toLanguageTags())
        assertFalse(panel.isShowing)
        // The system shows the app again in the chosen language; the qualifier stands for it here.
        for ((tag, texts) in mapOf("en" to listOf("Ready for phones", "Ask for confirmation before casting", "Stop the receiver"),
                "zh" to listOf("可以接收手机", "投屏前请求确认", "停止接收器"))) {
            // The "+" adds the language qualifier to the current configuration, and the next
            // activity is built in that language.
            RuntimeEnvironment.setQualifiers("+$tag")
            val shown = start()
            until { text(shown, R.id.tv_status) == texts[0] }
            val rows = settings(shown)
            assertEquals(texts.drop(1), listOf(R.id.switch_confirm, R.id.row_stop).map {
                rows.findViewById<TextView>(it).text.toString() })
        }
        // Each translation takes the default's arguments: a wrong one crashes the screen that shows it.
        fun strings(tag: String) = app.createConfigurationContext(
            Configuration(app.resources.configuration).apply { setLocale(Locale.forLanguageTag(tag)) })
        // Collects positional specifiers such as %1$s and sorts them, so a translation may reorder
        // its arguments but must use the same set.
        fun args(text: String) = Regex("%\\d+\\$[a-z]").findAll(text).map { it.value }.sorted().toList()
        val spanish = strings("es")
        for (tag in listOf("en", "zh")) {
            val local = strings(tag)
            // Only the names each translation file defines are checked.
            val names = Regex("name=\"(\\w+)\"").findAll(File("src/main/res/values-$tag/strings.xml").readText())
            for (name in names.map { it.groupValues[1] }) {
                // Gets the resource id by reflection on the generated R.string class.
                val id = R.string::class.java.getField(name).getInt(null)
                val default = args(spanish.getString(id))
                val translated = local.getString(id)
                assertEquals(name, default, args(translated))
                // Passes 7 for each %d and "x" for the rest. For example, [%1$s, %2$d] becomes
                // ("x", 7). A specifier that does not match its value's type makes format throw.
                String.format(translated, *default.map { if (it.endsWith("d")) 7 else "x" }.toTypedArray())
            }
        }
    }

    @Test
    fun stateLinesFollowTheServiceTheSessionTheNetworkAndTheUpdate() {
        // Served locally, this update file makes the update pill appear once the check has read
        // it.
        File(folder, "update.json").writeText(
            """{"versionCode": 77, "versionName": "1.9.7", "apk": "https://127.0.0.1/a.apk"}""")
        val main = start()
        until { main.findViewById<View>(R.id.btn_update).visibility == View.VISIBLE }
        // While the service is not searching and Miracast is not available, the status says ready
        // without Miracast.
        assertEquals(main.getString(R.string.status_ready_no_miracast), text(main, R.id.tv_status))
        CastReceiverService.miracastSearching = true
        // Advancing the main-looper clock one second lets the screen show the changed flags.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(main.getString(R.string.status_starting), text(main, R.id.tv_status))
        CastReceiverService.miracastSearching = false
        CastReceiverService.miracastAvailable = true
        SessionState.active = true
        SessionState.protocol = "Miracast"
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(main.getString(R.string.status_ready_all), text(main, R.id.tv_status))
        // With a session active, the session line shows its protocol in parentheses.
        assertEquals("Proyectando: Un equipo (Miracast)", text(main, R.id.tv_session))
        SessionState.active = false
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(View.GONE, main.findViewById<View>(R.id.tv_session).visibility)
        val ip = NetworkUtils.getLocalIpAddress()
        assertEquals(ip ?: main.getString(R.string.net_none), text(main, R.id.tv_network))
        // The warning appears only when there is no local address.
        assertEquals(if (ip == null) View.VISIBLE else View.GONE, main.findViewById<View>(R.id.tv_warning).visibility)
        // The pill opens the settings, where the update row is.
        main.findViewById<View>(R.id.btn_update).performClick()
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.row_update))
    }

    @Test
    fun moreOpensTheLinkOrToastsWithoutABrowserAndCreditsAndStopRowsWork() {
        val main = start()
        until { text(main, R.id.tv_slide_title) == SLIDES[0].title }
        val more = main.findViewById<View>(R.id.btn_more)
        more.performClick()
        // The first click starts an activity whose data is the slide's link.
        assertEquals(SLIDES[0].link, shadowOf(main).nextStartedActivity.dataString)
        // From here on, Robolectric fails any start that no activity can handle, so the next click
        // reaches the no-browser toast.
        shadowOf(app).checkActivities(true)
        more.performClick()
        assertEquals(main.getString(R.string.no_browser), ShadowToast.getTextOfLatestToast())

        val panel = settings(main)
        panel.findViewById<View>(R.id.btn_credits).performClick()
        assertEquals(main.getString(R.string.credits_text),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        panel.findViewById<View>(R.id.row_stop).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Confirming stops the service and finishes the screen.
        assertEquals(CastReceiverService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertTrue(main.isFinishing)
    }
}
