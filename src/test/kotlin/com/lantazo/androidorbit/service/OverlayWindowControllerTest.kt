package com.lantazo.androidorbit.service

import android.content.ComponentName
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
import com.lantazo.androidorbit.MainActivity
import com.lantazo.androidorbit.R
import com.lantazo.androidorbit.data.OrbitFolder
import com.lantazo.androidorbit.data.OrbitPrefs
import com.lantazo.androidorbit.installApps
import com.lantazo.androidorbit.orbit.OrbitPoint
import com.lantazo.androidorbit.overlay.geometryOf
import com.lantazo.androidorbit.overlay.gesture
import com.lantazo.androidorbit.overlay.placed
import com.lantazo.androidorbit.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class OverlayWindowControllerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = OrbitPrefs(app)
    private val controller = OverlayWindowController(app, TYPE_APPLICATION_OVERLAY)

    @After
    fun tearDown() = controller.destroy()

    // The handle follows the handle setting and is laid out again for a new screen.
    @Test
    fun handleFollowsSettingAndScreen() {
        controller.warmUp()
        controller.showHandle()
        prefs.showHandle = false
        assertTrue(overlays().isEmpty())
        prefs.showHandle = true
        val y = (overlays().single().layoutParams as WindowManager.LayoutParams).y
        RuntimeEnvironment.setQualifiers("+land")
        controller.onConfigurationChanged()
        assertNotEquals(y, (overlays().single().layoutParams as WindowManager.LayoutParams).y)
    }

    // Opening before the apps are in waits for them; with none installed it shows the toast instead.
    @Test
    fun openWithoutAppsShowsToast() {
        shadowOf(app.packageManager).clearIntentFilterForActivity(ComponentName(app, MainActivity::class.java))
        controller.warmUp()
        controller.openOrbit()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.toast_no_apps), ShadowToast.getTextOfLatestToast())
        assertTrue(overlays().isEmpty())
    }

    // A folder saved while the orbit is open is picked up; it opens onto the outer ring, the first tap
    // outside the rings collapses it and the next closes the orbit. Holding the centre shows the settings.
    @Test
    fun foldersSettingsAndClosingInTheOpenOrbit() {
        installApps(app, "org.example.mail" to "Mail")
        controller.warmUp()
        controller.openOrbit()
        waitFor { (orbitView()?.width ?: 0) > 0 }
        val view = orbitView()!!
        prefs.folders = listOf(OrbitFolder("f", "Work", listOf("org.example.mail")))
        // The rings are reloaded in the background; nothing shows when that is done.
        val settled = System.currentTimeMillis() + 500
        waitFor { System.currentTimeMillis() > settled }
        view.gesture(placed(view, 1, 1, 0))
        view.gesture(OrbitPoint(0f, 0f))
        assertEquals(1, overlays().size)

        val g = geometryOf(view)
        touch(view, MotionEvent.ACTION_DOWN, g.anchorX, g.anchorY)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, (view.parent as ViewGroup).getChildAt(1).visibility)

        view.gesture(OrbitPoint(0f, 0f))
        assertTrue(overlays().isEmpty())
    }
}
