package com.elvania.miracastreceiver

import com.elvania.miracastreceiver.util.AppSettings

/**
 * The app as Robolectric starts it for the tests and the start command (it takes this class by
 * its name): the daily contents and the update check point at this machine, never at their
 * published hosts, unless a test or -Dcontent.url / -Dupdate.url sets them.
 */
class TestEduShareApp : EduShareApp() {
    override fun onCreate() {
        super.onCreate()
        AppSettings.prefs(this).edit()
            .putString(AppSettings.KEY_CONTENT_URL, "http://127.0.0.1:9/contenidos")
            .putString(AppSettings.KEY_UPDATE_URL, "http://127.0.0.1:9/info.json").commit()
    }
}
