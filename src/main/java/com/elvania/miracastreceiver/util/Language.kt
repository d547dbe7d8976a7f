/*
 * Keeps the app's own language choice apart from the system language. On API 33 and later the
 * choice lives in LocaleManager's application locales; below that it is a tag saved in shared
 * preferences, which wrap applies to a context's configuration. The choose dialog lists the tags
 * in TAGS, and set stores the picked one, recreating the activity on older APIs.
 */
package com.elvania.miracastreceiver.util

import android.app.Activity
import android.app.AlertDialog
import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import com.elvania.miracastreceiver.R
import java.util.Locale

/** Per-app language selection. */
object Language {

    // Empty string means "follow the system language".
    private val TAGS = listOf("", "es", "en", "zh")

    /**
     * Reports the first application locale's language on API 33 and later, or the saved tag below
     * it; an empty string means follow the system.
     */
    fun current(context: Context): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val locales = context.getSystemService(LocaleManager::class.java).applicationLocales
            if (locales.isEmpty) "" else locales[0]?.language ?: ""
        } else {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "") ?: ""
        }

    fun label(context: Context, tag: String = current(context)): String =
        if (tag.isEmpty()) {
            context.getString(R.string.language_auto)
        } else {
            val locale = Locale.forLanguageTag(tag)
            // Names a language in that language itself, so "es" gives "Español" rather than a name
            // in the current locale.
            locale.getDisplayLanguage(locale).replaceFirstChar { it.uppercase(locale) }
        }

    /** Below API 33: a context whose configuration carries the saved locale. */
    fun wrap(base: Context): Context {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return base
        val tag = current(base)
        if (tag.isEmpty()) return base
        val config = Configuration(base.resources.configuration)
        config.setLocale(Locale.forLanguageTag(tag))
        return base.createConfigurationContext(config)
    }

    fun choose(activity: Activity, onChosen: () -> Unit = {}) {
        // A stored tag missing from TAGS gives index -1, which becomes 0 and checks the
        // system-language row.
        val current = TAGS.indexOf(current(activity)).coerceAtLeast(0)
        AlertDialog.Builder(activity)
            .setTitle(R.string.language_title)
            .setSingleChoiceItems(TAGS.map { label(activity, it) }.toTypedArray(), current) { dialog, which ->
                dialog.dismiss()
                // Tapping the row that is already checked skips set, so nothing is saved or
                // recreated, but onChosen still runs.
                if (which != current) set(activity, TAGS[which])
                onChosen()
            }
            .show()
    }

    private fun set(activity: Activity, tag: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.getSystemService(LocaleManager::class.java).applicationLocales =
                if (tag.isEmpty()) LocaleList.getEmptyLocaleList() else LocaleList.forLanguageTags(tag)
        } else {
            // Synchronous: the activity recreates immediately after.
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, tag).commit()
            activity.recreate()
        }
    }

    private const val PREFS = "language"
    private const val KEY = "tag"
}
