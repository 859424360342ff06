package net.belvolin.android.uploadimage

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

import java.io.FileOutputStream

/** Starts the activity that the manifest resolves the intent to, as Android would. */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> start(intent: Intent): ActivityController<T> {
    // Resolves through the manifest; !! fails the test if no activity matches.
    val activityInfo = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)!!.activityInfo
    // setup() takes the activity through create, start, resume and visible, so the window is laid
    // out.
    return Robolectric.buildActivity(Class.forName(activityInfo.name) as Class<T>, intent).setup()
}

fun launcherIntent(): Intent = RuntimeEnvironment.getApplication().let {
    it.packageManager.getLaunchIntentForPackage(it.packageName)!!
}

/**
 * The start: Robolectric is the app's host here, so this does the launcher's part. It starts the app
 * through its launcher intent and saves what the window shows to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun start() {
        val window = start<Activity>(launcherIntent()).get().window.decorView
        // createBitmap throws if the window has no laid-out size.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        // The path is relative to the working directory; the target folder must already exist.
        FileOutputStream("target/main-screen.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
