/*
 * Keeps a local copy of a JSON content manifest and its images, fetched over HTTP, and turns that
 * copy into Slide objects for display. syncDaily lets a sync run at most once per Lima calendar
 * day per URL, recording the finished day in the "contenidos" SharedPreferences. sync makes a
 * conditional GET with a stored ETag, downloads missing images into files named by a hash of their
 * URL, replaces the manifest through a temporary file, and deletes images the manifest no longer
 * lists. load reads only the stored manifest, keeps items whose date key matches today in Lima,
 * and builds slides, skipping any item whose image is not on disk yet.
 */
package com.elvania.miracastreceiver.content

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.elvania.miracastreceiver.ui.PoemColumn
import com.elvania.miracastreceiver.ui.Slide
import com.elvania.miracastreceiver.util.AppSettings
import java.io.File
import java.io.FileOutputStream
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
 * Caché local de los contenidos del tablón: baja el manifiesto y sus
 * imágenes como mucho una vez por día de Lima y arma con ellos las hojas.
 */
object ContentStore {

    /**
     * Used only when the settings hold no content URL.
     */
    private const val DEFAULT_URL = "https://content.example/api/eduboard/edushare/contenidos"
    private const val PREFS = "contenidos"
    /**
     * The manifest is capped at 524288 bytes and each image at 6291456 bytes.
     */
    private const val MAX_MANIFEST_BYTES = 512 * 1024L
    private const val MAX_IMAGE_BYTES = 6 * 1024 * 1024L

    private val LIMA = TimeZone.getTimeZone("America/Lima")

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Falls back to internal storage when getExternalFilesDir returns null, for example when
     * external storage is unavailable.
     */
    private fun dir(context: Context): File =
        File(context.getExternalFilesDir(null) ?: context.filesDir, "contenidos")

    private fun manifestFile(context: Context) = File(dir(context), "manifest.json")
    private fun imageDir(context: Context) = File(dir(context), "img")

    private fun url(context: Context): String {
        return AppSettings.prefs(context).getString(AppSettings.KEY_CONTENT_URL, null) ?: DEFAULT_URL
    }

    /**
     * Sincroniza como mucho una vez por día de Lima y por URL: tras una
     * sincronización completa, el resto de llamadas del día no salen.
     * Devuelve true si el tablón ganó algo nuevo que dibujar.
     */
    @Synchronized
    fun syncDaily(context: Context): Boolean {
        val target = url(context)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The key is the Lima date, a space and the URL, so changing the configured URL produces a
        // new key and allows another sync on the same day.
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .apply { timeZone = LIMA }
            .format(Date()) + " $target"
        if (prefs.getString("checked", null) == today) return false
        // The key is stored only from onSynced, so a failed or partial sync leaves it unset and
        // the next call tries again.
        return sync(context, target) {
            prefs.edit().putString("checked", today).apply()
        }
    }

    /**
     * Baja el manifiesto si cambió (ETag) y cada imagen que falte; borra las
     * que ya no figuran. Devuelve true cuando hay algo nuevo que dibujar: un
     * manifiesto distinto o imágenes recién bajadas.
     *
     * onSynced se llama con un 304 o cuando todas las imágenes
     * quedaron bajadas.
     */
    private fun sync(context: Context, url: String, onSynced: () -> Unit): Boolean {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val request = Request.Builder().url(url).apply {
            // If-None-Match is sent only when the stored ETag belongs to this same URL and the
            // manifest file still exists; without the file, a 304 would leave nothing to load.
            if (prefs.getString("etagUrl", null) == url && manifestFile(context).isFile) {
                prefs.getString("etag", null)?.let { header("If-None-Match", it) }
            }
        }.build()

        return try {
            http.newCall(request).execute().use { response ->
                when {
                    // The ETag is saved only after a sync that fetched every image, so a 304 means
                    // the local copy was already complete and the day can be marked done.
                    response.code == 304 -> {
                        onSynced()
                        false
                    }
                    !response.isSuccessful -> {
                        Timber.w("Contenidos: $url -> HTTP ${response.code}")
                        false
                    }
                    else -> {
                        val body = response.body
                        // contentLength is -1 when the server does not declare a length, so that
                        // case passes here and the buffered check below enforces the cap.
                        if (body == null || body.contentLength() > MAX_MANIFEST_BYTES) false else {
                            val source = body.source()
                            // Buffers up to one byte past the cap or until the body ends; a buffer
                            // larger than the cap means the manifest is too big and it is
                            // rejected.
                            source.request(MAX_MANIFEST_BYTES + 1)
                            if (source.buffer.size > MAX_MANIFEST_BYTES) false else {
                                val text = source.buffer.readUtf8()
                                val previous = manifestFile(context).takeIf { it.isFile }?.readText()
                                val changed = previous != text
                                // Malformed JSON throws here and ends in the catch below, so
                                // nothing is written and onSynced is not called.
                                val root = JsonParser.parseString(text)
                                val items = items(root)

                                imageDir(context).mkdirs()
                                val wanted = HashSet<String>()
                                var downloaded = 0
                                var failed = 0
                                // Items without a resolvable image URL are skipped. An existing
                                // file is never downloaded again, because its name depends only on
                                // the URL.
                                for (item in items) {
                                    val imageUrl = imageUrl(item, url) ?: continue
                                    val file = imageFile(context, imageUrl)
                                    wanted.add(file.name)
                                    if (!file.isFile) {
                                        if (download(imageUrl, file)) downloaded++ else {
                                            failed++
                                            Timber.w("Contenidos: no se pudo bajar $imageUrl")
                                        }
                                    }
                                }

                                // The manifest is written even when some images failed; load then
                                // skips those items until a later sync fetches their images.
                                if (changed) {
                                    val tmp = File(dir(context), "manifest.tmp")
                                    tmp.writeText(text)
                                    // If the rename fails, the old manifest is deleted and the
                                    // rename is tried once more.
                                    if (!tmp.renameTo(manifestFile(context))) {
                                        manifestFile(context).delete()
                                        tmp.renameTo(manifestFile(context))
                                    }
                                }
                                // Las imágenes que ya no figuran en el manifiesto se borran.
                                imageDir(context).listFiles()
                                    ?.filter { it.name !in wanted }
                                    ?.forEach { it.delete() }

                                // With any failure, no ETag is stored, so the next request is
                                // unconditional and the missing images are retried.
                                if (failed == 0) {
                                    prefs.edit()
                                        .putString("etag", response.header("ETag"))
                                        .putString("etagUrl", url)
                                        .apply()
                                    onSynced()
                                }
                                Timber.i("Contenidos: ${items.size} elementos, $downloaded imágenes nuevas, $failed pendientes")
                                changed || downloaded > 0
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Timber.w("Contenidos: sin actualización (${e.message})")
            false
        }
    }

    /**
     * Las hojas listas para mostrar: las que tienen `fecha_clave` ("MM-dd")
     * sólo el día que coincide con el calendario de Lima; las que no la
     * tienen, siempre.
     */
    fun load(context: Context): List<Slide> {
        val file = manifestFile(context).takeIf { it.isFile } ?: return emptyList()
        return try {
            val monthDay = SimpleDateFormat("MM-dd", Locale.US)
                .apply { timeZone = LIMA }.format(Date())
            // Relative image URLs are resolved against the URL configured now, not necessarily the
            // one the manifest came from.
            val manifestUrl = url(context)
            items(JsonParser.parseString(file.readText()))
                .filter { item ->
                    val key = str(item, "fecha_clave")
                    key == null || key == monthDay
                }
                // Primero las de fecha clave, luego por `orden`.
                .sortedWith(
                    compareBy(
                        { str(it, "fecha_clave") == null },
                        { it["orden"]?.asNumberOrNull() ?: 0.0 },
                    )
                )
                .mapNotNull { slide(context, it, manifestUrl) }
        } catch (e: Exception) {
            Timber.w(e, "Contenidos: manifiesto ilegible")
            emptyList()
        }
    }

    /**
     * Returns null when the item has no title, no image URL, or no downloaded image file.
     */
    private fun slide(context: Context, item: JsonObject, manifestUrl: String): Slide? {
        val titulo = str(item, "titulo") ?: return null
        val imageUrl = imageUrl(item, manifestUrl) ?: return null
        val image = imageFile(context, imageUrl).takeIf { it.isFile } ?: return null

        // Hasta dos fragmentos de poema, cada uno una columna.
        val frags = orEmpty(item["fragmentos"]?.takeIf { it.isJsonArray }?.asJsonArray)
            .filter { it.isJsonObject }
            .map { it.asJsonObject }
            .take(2)
        // Example: a text of "a", " b", "" and "" becomes the verses "a" and "b". Blank lines in
        // the middle are kept, and a text that is only blank yields no column.
        val columns = frags.mapNotNull { f ->
            val idioma = str(f, "idioma")
            // Cada línea del texto es un verso; se quitan las líneas vacías del final.
            val verses = str(f, "texto")?.lines()
                ?.map { s -> s.trim() }
                ?.let { lines -> lines.take(lines.indexOfLast { l -> l.isNotEmpty() } + 1) }
                ?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null

            // A missing idioma becomes an empty string.
            PoemColumn(idioma ?: "", verses, str(f, "traductor"))
        }

        val fecha = str(item, "fecha_clave")?.let(::spokenDate)
        // An explicit etiqueta wins. Otherwise an efemeride reads "Efeméride · <spoken date>", or
        // just "Efeméride" when the date key is missing or invalid.
        val etiqueta = str(item, "etiqueta") ?: when (str(item, "tipo")) {
            "efemeride" -> listOfNotNull("Efeméride", fecha).joinToString(" · ")
            "poema" -> "Poema"
            else -> null
        }

        val credito = str(item, "credito")
        // Only the first translator found among the columns is credited.
        val traduccion = columns.firstNotNullOfOrNull { it.translator }?.let { "Traducción: $it" }
        // Missing parts are dropped; with none present, credits is an empty string.
        val credits = listOfNotNull(credito, traduccion, str(item, "imagen_credito"))
            .joinToString(" · ")

        val enlace = str(item, "enlace_mas")
            ?.takeIf { it.startsWith("https://") || it.startsWith("http://") }
        // Fractions are truncated and the result is clamped to 0..600, so 12.9 gives 12, 900 gives
        // 600, and a missing value gives 0.
        val seconds = (item["duracion_segundos"]?.asNumberOrNull() ?: 0.0).toInt().coerceIn(0, 600)
        return Slide(
            imageFile = image,
            kind = etiqueta,
            title = titulo,
            subtitle = str(item, "descripcion"),
            credit = credits,
            columns = columns,
            link = enlace,
            seconds = seconds,
        )
    }

    // ---- manifiesto ------------------------------------------------------

    /** Acepta un arreglo suelto o un objeto con `contenidos` o `items`. */
    private fun items(root: JsonElement): List<JsonObject> {
        // A root that is neither an array nor an object makes asJsonObject throw, which the
        // callers catch.
        val array = when {
            root.isJsonArray -> root.asJsonArray
            else -> root.asJsonObject.getAsJsonArray("contenidos")
                ?: root.asJsonObject.getAsJsonArray("items")
        } ?: return emptyList()
        return array.filter { it.isJsonObject }.map { it.asJsonObject }
    }

    /** URL completa de la imagen: tal cual, o armada sobre el host del manifiesto. */
    private fun imageUrl(item: JsonObject, manifestUrl: String): String? {
        val campo = str(item, "imagen") ?: return null
        if (campo.startsWith("https://") || campo.startsWith("http://")) return campo
        val coleccion = str(item, "collectionId") ?: return null
        val id = str(item, "id") ?: return null
        // The prefix is the scheme and host up to the first slash. The path is built from
        // collectionId, id and the imagen field.
        val portal = Regex("^https?://[^/]+").find(manifestUrl)?.value ?: return null
        return "$portal/api/files/$coleccion/$id/$campo"
    }

    /** Nombre fijo por URL: el SHA-1 de la URL en hexadecimal. */
    private fun imageFile(context: Context, url: String): File {
        // Yields 40 hex characters. A changed image served at the same URL keeps its old file name
        // and is not fetched again.
        val digest = MessageDigest.getInstance("SHA-1")
            .digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(imageDir(context), digest)
    }

    /**
     * Streams into target.tmp while counting bytes and stops once the count passes the cap.
     * Success depends on renameTo; any exception returns false.
     */
    private fun download(url: String, target: File): Boolean = try {
        http.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val body = response.body
            if (!response.isSuccessful || body == null || body.contentLength() > MAX_IMAGE_BYTES) return false
            val tmp = File(target.path + ".tmp")
            var total = 0L
            FileOutputStream(tmp).use { out ->
                val input = body.byteStream()
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    if (total > MAX_IMAGE_BYTES) break
                    out.write(buffer, 0, read)
                }
            }
            // An empty body also counts as a failure. Leftover .tmp files are deleted by the
            // pruning step in sync, because their names are never in the wanted set.
            if (total > MAX_IMAGE_BYTES || total == 0L) {
                tmp.delete(); false
            } else tmp.renameTo(target)
        }
    } catch (e: Exception) {
        false
    }

    // ---- fechas ----------------------------------------------------------

    /** "09-30" -> "30 de septiembre". */
    private fun spokenDate(key: String): String? = try {
        // A leap year lets "02-29" parse, and non-lenient parsing rejects keys such as "13-01", so
        // they produce null.
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .apply { isLenient = false }.parse("2024-$key")
        SimpleDateFormat("d 'de' MMMM", Locale("es", "PE")).format(date!!)
    } catch (e: Exception) {
        null
    }

    /**
     * Non-primitive or blank values give null, and numbers come back as their string form.
     */
    private fun str(obj: JsonObject, name: String): String? =
        obj[name]?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * Non-numeric values give null instead of throwing.
     */
    private fun JsonElement.asNumberOrNull(): Double? =
        if (this.isJsonPrimitive && asJsonPrimitive.isNumber) asDouble else null

    private fun orEmpty(array: JsonArray?): List<JsonElement> = array?.toList() ?: emptyList()
}
