package com.elvania.miracastreceiver

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elvania.miracastreceiver.ui.MainActivity
import com.elvania.miracastreceiver.util.AppSettings
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as the device would, and keeps it running for -Dstart.seconds (default 20):
 * the launcher activity, then every service and activity it starts, the main looper in step
 * with real time, and a picture of the front activity in target/screens every -Dstart.every
 * seconds (default 5) and at the end; in Spanish, or as -Dstart.qualifiers says. Not a test:
 * Surefire's default run skips it.
 *
 *     mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dstart.seconds=20
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "+w1280dp-h720dp-land-mdpi")
class StartApp {

    private val app = RuntimeEnvironment.getApplication()
    private val services = HashMap<String, ServiceController<Service>>()
    private val activities = ArrayList<ActivityController<Activity>>()
    private var startId = 0
    private var shots = 0

    @Test
    fun start() {
        // -Dcontent.url / -Dupdate.url point the app at this machine
        AppSettings.prefs(app).edit().apply {
            System.getProperty("content.url")?.let { putString(AppSettings.KEY_CONTENT_URL, it) }
            System.getProperty("update.url")?.let { putString(AppSettings.KEY_UPDATE_URL, it) }
        }.commit()
        // -Dstart.qualifiers=+en (or +zh) starts the app in another configuration
        System.getProperty("start.qualifiers")?.let { RuntimeEnvironment.setQualifiers(it) }
        launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java))
        val seconds = System.getProperty("start.seconds", "20").toLong() * 1000
        val every = System.getProperty("start.every", "5").toLong() * 1000
        val begin = System.currentTimeMillis()
        var last = begin
        while (true) {
            started()
            val now = System.currentTimeMillis()
            val done = now - begin >= seconds
            if (done || now - begin >= shots * every) capture()
            if (done) break
            Thread.sleep(50)
            val t = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(t - last))
            last = t
        }
    }

    /** The activity on top that is not finishing; finished ones are destroyed, the one below resumed. */
    private fun front(): Activity? {
        while (activities.lastOrNull()?.get()?.isFinishing == true) {
            val gone = activities.removeAt(activities.size - 1).pause().stop().destroy()
            println("[start] finished ${gone.get().javaClass.name}")
            activities.lastOrNull()?.restart()?.resume()
        }
        return activities.lastOrNull()?.get()
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent) {
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        println("[start] activity ${cls.name} ${intent.action ?: ""}")
        val below = activities.lastOrNull()
        val same = activities.lastOrNull { it.get().javaClass == cls }
        if (same != null && same === below) { same.newIntent(intent); return }
        below?.pause()?.stop()
        if (same != null) {
            activities.remove(same)
            activities += same.newIntent(intent).restart().resume()
        } else {
            activities += Robolectric.buildActivity(cls, intent).setup()
        }
    }

    /** Creates what the app started since the last step, as the system would. */
    @Suppress("UNCHECKED_CAST")
    private fun started() {
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val name = intent.component!!.className
            println("[start] service $name ${intent.action ?: ""}")
            val running = services[name]
            if (running != null) running.withIntent(intent).startCommand(0, ++startId)
            else services[name] = Robolectric.buildService(Class.forName(name) as Class<Service>, intent)
                .create().startCommand(0, ++startId)
        }
        while (true) launch(shadow.nextStartedActivity ?: break)
        front()
    }

    private fun capture() {
        val activity = front() ?: return println("[start] no activity")
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1280, 720)
        val bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/screen-%02d.png".format(shots++)).apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val texts = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) texts += v.text.toString().replace('\n', ' ')
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        println("[start] ${activity.javaClass.name} -> $file")
        texts.forEach { println("[start]   $it") }
    }
}
