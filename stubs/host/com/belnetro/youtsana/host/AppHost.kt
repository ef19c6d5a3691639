/*
 * Stand-in for the Android device that hosts the app: Robolectric starts the app as Android would
 * (the manifest's launcher activity, or the activity that takes a shared text), with the stand-in
 * server of this folder and the app's PlaybackService bound for its MediaController. The start
 * command runs it through Launcher; the tests share its steps.
 */
package com.belnetro.youtsana.host

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.session.MediaSessionService
import com.belnetro.youtsana.PlaybackService
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

object AppHost {
    /** Starts the stand-in server and registers PlaybackService's binder for the session intent. */
    fun prepare(): PlaybackService {
        StandInServer.start()
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildService(PlaybackService::class.java).create()
        running[PlaybackService::class.java.name] = controller
        val service = controller.get()
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, PlaybackService::class.java.name)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, PlaybackService::class.java), service.onBind(intent))
        return service
    }

    /** The launcher intent, or with a text the ACTION_SEND text/plain share, sent to the activity that takes it. */
    fun intent(share: String?): Intent {
        val app = RuntimeEnvironment.getApplication()
        val intent = if (share.isNullOrEmpty()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        else Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share)
        val target = app.packageManager.queryIntentActivities(intent.setPackage(app.packageName), 0).first().activityInfo
        return intent.setClassName(target.packageName, target.name)
    }

    @Suppress("UNCHECKED_CAST")
    fun launch(intent: Intent): ActivityController<Activity> =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()

    /** Runs the main looper until the condition holds (background work included), or fails after the timeout. */
    fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            runStartedServices()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out waiting" }
            Thread.sleep(20)
        }
    }

    /**
     * Delivers the service starts that the app asked for since the last call, as Android would: to
     * the running instance, or to a new one when none runs.
     */
    fun runStartedServices() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val name = intent.component!!.className
            val service = running[name]?.takeUnless { shadowOf(it.get()).isStoppedBySelf }
            @Suppress("UNCHECKED_CAST")
            (service ?: Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().also { running[name] = it })
                .withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** Destroys the running services, as Android does when the app's process ends. */
    fun stopServices() {
        running.values.forEach { it.destroy() }
        running.clear()
    }

    private val running = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    /** The texts of the toasts shown so far, oldest first. */
    fun toasts(): List<String> = shadowOf(RuntimeEnvironment.getApplication()).shownToasts
        .map { ReflectionHelpers.getField<String>(Shadow.extract(it), "text") }

    /** The texts of the shown views, in screen order. */
    fun screenTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { screenTexts(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        else -> emptyList()
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-hdpi")
class AppHostRun {
    @Test
    fun run() {
        AppHost.prepare()
        val activity = AppHost.launch(AppHost.intent(System.getProperty("share"))).get()
        // Lets the fetches, the downloads and the remote config settle.
        val end = System.currentTimeMillis() + 6000
        AppHost.waitFor(8000) { System.currentTimeMillis() > end }
        val root = activity.window.decorView
        println("== Screen")
        AppHost.screenTexts(root).forEach { println("  $it") }
        println("== Toasts")
        AppHost.toasts().forEach { println("  $it") }
        println("== Notifications")
        shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            println("  ${it.extras.getString(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        println("== Dialogs")
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { dialog ->
            AppHost.screenTexts(dialog.window!!.decorView).forEach { println("  $it") }
        }
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Screenshot: ${file.absolutePath}")
    }
}

/** The start command's entry point: runs AppHostRun under Robolectric. */
object Launcher {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(AppHostRun::class.java)
        result.failures.forEach { println(it.trace) }
        System.exit(if (result.wasSuccessful()) 0 else 1)
    }
}
