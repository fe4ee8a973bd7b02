package com.lantazo.androidorbit

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import com.lantazo.androidorbit.preview.PreviewActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command, not a test (README): opens one screen as a phone would, with a few installed apps and the
 * release server's stand-in serving, saves it as target/screen-<name>.png and prints its texts.
 * `mvn -B -q test -Dtest=StartApp -Dscreen=main|calibration|folders|preview`
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val screen = System.getProperty("screen", "main")
        val server = StandInServer()
        installApps(
            RuntimeEnvironment.getApplication(),
            "org.example.mail" to "Mail", "org.example.camera" to "Camera", "org.example.maps" to "Maps",
            "org.example.music" to "Music", "org.example.notes" to "Notes", "org.example.weather" to "Weather",
        )
        val type: Class<out Activity> = when (screen) {
            "calibration" -> CalibrationActivity::class.java
            "folders" -> FoldersActivity::class.java
            "preview" -> PreviewActivity::class.java
            else -> MainActivity::class.java
        }
        val activity = Robolectric.buildActivity(type).setup().get()
        // Lets the background loads (apps, icons, the quiet update check) post their results.
        val settle = System.currentTimeMillis() + 1500
        waitFor { System.currentTimeMillis() > settle }
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        // A scrolling screen is drawn whole, not only the part in the window.
        val view = (content.getChildAt(0) as? ScrollView)?.getChildAt(0) ?: activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).also { it.drawColor(activity.getColor(R.color.orbit_bg)); view.draw(it) }
        val png = File("target/screen-$screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $screen: $png")
        printTexts(activity.window.decorView)
        server.close()
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
