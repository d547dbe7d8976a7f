package com.elvania.miracastreceiver.update

import android.app.Activity
import android.app.ActivityManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.core.graphics.drawable.toBitmap
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.elvania.miracastreceiver.BuildConfig
import com.elvania.miracastreceiver.util.AppSettings
import com.elvania.miracastreceiver.util.SessionState
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber

/**
 * Actualización de la app por Internet: lee un JSON publicado, y si hay una versión mayor
 * baja el APK, lo verifica y lo instala.
 */
object Updater {

    private const val INFO_URL = "https://updates.example/edushare.json"
    private const val PREFS = "actualizacion"

    // Tope de tamaño del APK que se acepta bajar.
    private const val MAX_APK_BYTES = 200L shl 20

    // La descarga se da por detenida si en 30 segundos no bajó ni medio megabyte.
    private const val STALL_WINDOW_MS = 30_000L
    private const val STALL_MIN_BYTES = 512L shl 10

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    // Último JSON leído y su Info ya parseada: se vuelve a parsear solo si cambia el texto.
    @Volatile
    private var cache: Pair<String?, Info?> = null to null

    /** La versión publicada si es más nueva que esta; si no, null. */
    fun available(context: Context): Info? {
        val json = prefs(context).getString("info", null)
        val (cachedJson, info) = cache
        val parsed = if (json == cachedJson) info else parse(json).also { cache = json to it }
        return parsed?.takeIf { it.versionCode > BuildConfig.VERSION_CODE }
    }

    /** Trae el JSON publicado si no se consultó hoy (hora de Lima), o siempre con force. */
    @Synchronized
    fun check(context: Context, force: Boolean = false): Boolean {
        val prefs = prefs(context)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("America/Lima") }
            .format(Date())
        if (!force && prefs.getString("checked", null) == today) return true
        val url = AppSettings.prefs(context).getString(AppSettings.KEY_UPDATE_URL, null) ?: INFO_URL
        return try {
            http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body?.string()
                if (response.isSuccessful && body != null && parse(body) != null) {
                    prefs.edit().putString("info", body).putString("checked", today).apply()
                    true
                } else {
                    Timber.w("Actualización: $url -> HTTP ${response.code}")
                    false
                }
            }
        } catch (e: Exception) {
            Timber.w("Actualización: no se pudo consultar (${e.message})")
            false
        }
    }

    private fun dir(context: Context) = File(context.externalCacheDir ?: context.cacheDir, "update")

    private fun mark(info: Info, file: File) = "${info.versionCode}:${info.sha256}:${file.length()}"

    /** El APK ya bajado para esa versión, si está completo y verificado. */
    fun downloaded(context: Context, info: Info): File? {
        val apk = File(dir(context), "EduShare-${info.versionName}.apk")
        return apk.takeIf { it.isFile && prefs(context).getString("ready", null) == mark(info, apk) }
    }

    // Porcentaje de la descarga en marcha, o null si no hay ninguna.
    @Volatile
    var downloading: Int? = null
        private set

    /** Baja el APK con progreso; si falla, lo deja en el log y devuelve null. */
    fun download(context: Context, info: Info, onProgress: (Int) -> Unit): File? {
        downloaded(context, info)?.let { return it }
        downloading = 0
        // Los APK de otras versiones ya no sirven: se borran antes de bajar.
        val dir = dir(context).apply { mkdirs() }
        dir.listFiles()?.forEach { it.delete() }
        val apk = File(dir, "EduShare-${info.versionName}.apk")
        return try {
            fetch(context, info, apk, onProgress)
        } catch (e: Exception) {
            Timber.w("Actualización: descarga interrumpida (${e.message})")
            apk.delete()
            null
        } finally {
            downloading = null
        }
    }

    private fun fetch(context: Context, info: Info, apk: File, onProgress: (Int) -> Unit): File? {
        http.newCall(Request.Builder().url(info.apk).build()).execute().use { response ->
            val body = response.body ?: return null
            if (!response.isSuccessful) return null
            val size = body.contentLength()
            if (size > MAX_APK_BYTES) return null

            // Hash para comparar con el sha256 publicado.
            val sha256 = MessageDigest.getInstance("SHA-256")
            var total = 0L
            var percent = -1
            var windowStart = System.currentTimeMillis()
            var windowBytes = 0L
            FileOutputStream(apk).use { out ->
                val buffer = ByteArray(128 shl 10)
                val input = body.byteStream()
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    if (total > MAX_APK_BYTES) return null
                    out.write(buffer, 0, read)
                    sha256.update(buffer, 0, read)
                    windowBytes += read
                    val now = System.currentTimeMillis()
                    // Pasada cada ventana, si bajó menos del mínimo se corta.
                    if (now - windowStart > STALL_WINDOW_MS) {
                        if (windowBytes < STALL_MIN_BYTES) throw IOException("demasiado lenta")
                        windowStart = now
                        windowBytes = 0
                    }
                    val p = if (size > 0) (total * 100 / size).toInt() else 0
                    if (p != percent) onProgress(p.also { percent = it; downloading = it })
                }
            }
            val hash = sha256.digest().joinToString("") { "%02x".format(it) }
            if (info.sha256 != null && !info.sha256.equals(hash, ignoreCase = true)) {
                Timber.e("Actualización: la descarga no coincide con la publicada ($hash)")
                apk.delete()
                return null
            }
            Timber.i("Actualización: ${apk.name} descargada (${total shr 10} KB)")
            // La marca de listo: versión, sha256 y tamaño del archivo.
            prefs(context).edit().putString("ready", mark(info, apk)).apply()
            return apk
        }
    }

    /** Si ya puede ofrecer la instalación (Android 8+ lo pide por app). */
    fun mayInstall(context: Context) =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            context.packageManager.canRequestPackageInstalls()

    // El APK que espera la autorización para instalar; resumeInstall lo retoma.
    private var awaitingPermission: File? = null

    /** Manda al usuario a autorizar la app como instaladora y deja el APK esperando
     * a resumeInstall. Android 8 pide esa autorización por app. */
    fun askPermission(activity: Activity, apk: File): Boolean {
        awaitingPermission = apk
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) true
        else open(
            activity,
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}"),
            ),
        )
    }

    /** Retoma la instalación pendiente si ya se dio el permiso y no hay una sesión activa. */
    fun resumeInstall(activity: Activity) {
        val apk = awaitingPermission ?: return
        awaitingPermission = null
        if (apk.isFile && mayInstall(activity) && !SessionState.active) install(activity, apk)
    }

    /**
     * Arranca la instalación del archivo bajado en un hilo aparte: primero por
     * PackageInstaller; si eso falla, con la pantalla de instalación del sistema, y si
     * tampoco se puede, llama a onFailed.
     */
    fun install(activity: Activity, apk: File, onFailed: () -> Unit = {}) {
        val app = activity.applicationContext
        Thread(
            {
                if (!installWithSession(app, apk)) {
                    activity.runOnUiThread {
                        if (!installAsFile(activity, apk)) onFailed()
                    }
                }
            },
            "update-install",
        ).start()
    }

    private fun installWithSession(context: Context, apk: File): Boolean {
        val installer = context.packageManager.packageInstaller
        var session = -1
        return try {
            session = installer.createSession(
                PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                    appPackageName = context.packageName
                    setAppLabel(context.applicationInfo.loadLabel(context.packageManager))
                    val size = (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                        .launcherLargeIconSize
                    setAppIcon(context.applicationInfo.loadIcon(context.packageManager).toBitmap(size, size))
                    setSize(apk.length())
                },
            )
            installer.openSession(session).use { open ->
                open.openWrite("base.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out, 256 shl 10) }
                    open.fsync(out)
                }
                // El resultado de la instalación llega a InstallReceiver.
                val result = PendingIntent.getBroadcast(
                    context,
                    session,
                    Intent(context, InstallReceiver::class.java),
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0) or
                        PendingIntent.FLAG_UPDATE_CURRENT,
                )
                open.commit(result.intentSender)
            }
            true
        } catch (e: Exception) {
            Timber.w(e, "Actualización: la sesión de instalación falló; se entrega como archivo")
            if (session >= 0) runCatching { installer.abandonSession(session) }
            false
        }
    }

    /** La pantalla de instalación del sistema, con el APK entregado por FileProvider. */
    private fun installAsFile(activity: Activity, apk: File): Boolean {
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.files", apk)
        return open(
            activity,
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }

    private fun open(activity: Activity, intent: Intent): Boolean =
        try {
            activity.startActivity(intent)
            true
        } catch (e: Exception) {
            Timber.e(e, "Actualización: esta pizarra no tiene la pantalla %s", intent.action)
            false
        }

    class Info(val versionCode: Int, val versionName: String, val apk: String, val sha256: String?, val notes: String?)

    // Solo acepta un APK por https; sha256 y notas son opcionales.
    private fun parse(json: String?): Info? = try {
        val o = JsonParser.parseString(json.orEmpty()).asJsonObject
        val apk = o["apk"].asString
        if (apk.startsWith("https://")) Info(
            o["versionCode"].asInt,
            o["versionName"].asString,
            apk,
            o["sha256"]?.takeIf(JsonElement::isJsonPrimitive)?.asString,
            o["notas"]?.takeIf(JsonElement::isJsonPrimitive)?.asString,
        ) else null
    } catch (e: Exception) {
        null
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
