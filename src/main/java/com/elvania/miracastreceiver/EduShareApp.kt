package com.elvania.miracastreceiver

import android.app.Application
import com.elvania.miracastreceiver.util.FileLogTree
import timber.log.Timber

/** Plants the log file, and writes a crash to it before the default handler runs. */
open class EduShareApp : Application() {

    override fun onCreate() {
        super.onCreate()
        val tree = FileLogTree(this)
        Timber.plant(tree)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            tree.logCrash(thread, error)
            previous?.uncaughtException(thread, error)
        }
    }
}
