/*
 * Drives the preview activity end to end on a 411×891 dp screen with three installed apps and a
 * saved Work folder. Taps, a long press and a drag land at points that geometryOf and placed
 * compute from the prefs the view reads. Each step relies on the one before: the outside tap must
 * collapse the expanded folder, the long press opens the settings before Alpha is dragged, and the
 * last tap uses the rings as the drag left them.
 */
package com.lantazo.androidorbit.preview

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.lantazo.androidorbit.R
import com.lantazo.androidorbit.data.OrbitFolder
import com.lantazo.androidorbit.data.OrbitPrefs
import com.lantazo.androidorbit.installApps
import com.lantazo.androidorbit.orbit.OrbitPoint
import com.lantazo.androidorbit.overlay.OrbitOverlayView
import com.lantazo.androidorbit.overlay.geometryOf
import com.lantazo.androidorbit.overlay.gesture
import com.lantazo.androidorbit.overlay.placed
import com.lantazo.androidorbit.waitFor
import java.time.Duration
import kotlin.math.atan2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PreviewActivityTest {
    @Test
    fun foldersExpandAndCollapseIconsMoveAcrossRingsAndATapLaunches() {
        val app = RuntimeEnvironment.getApplication()
        installApps(app, "com.a" to "Alpha", "com.b" to "Beta", "com.c" to "Gamma")
        val prefs = OrbitPrefs(app)
        prefs.folders = listOf(OrbitFolder("w", "Work", listOf("com.a", "com.b")))
        val activity = Robolectric.buildActivity(PreviewActivity::class.java).setup().get()
        val view = activity.findViewById<OrbitOverlayView>(R.id.orbitView)
        waitFor { view.visibility == View.VISIBLE }
        val g = geometryOf(view)

        // The folder (middle ring) expands; so the next tap outside collapses it, not closes.
        view.gesture(placed(view, 1, 1, 0))
        // (1, 1) is the top-left corner, outside every ring; with the folder open it only
        // collapses it, so the preview keeps running.
        view.gesture(OrbitPoint(1f, 1f))
        assertFalse(activity.isFinishing)

        // A long press on the centre shows the settings; Alpha, first of the hub's four, goes to the outer ring.
        val down = SystemClock.uptimeMillis()
        // Down and up share one down time and land 1000 ms apart. The looper is idled between them
        // so any delayed long-press callback can run before the up.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, g.anchorX, g.anchorY, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, g.anchorX, g.anchorY, 0))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.orbitSettingsPanel).visibility)
        val alpha = placed(view, 0, 4, 0)
        // The drag ends at the outer radius on the same ray from the anchor as Alpha's icon.
        view.gesture(alpha, g.pointAt(g.outerRadius, atan2(alpha.y - g.anchorY, alpha.x - g.anchorX)))
        // Only Alpha's package/activity key is stored, mapped to ring 2.
        assertEquals(mapOf("com.a/com.a.Main" to 2), prefs.ringOverrides)

        // The outer ring lists all four apps (Orbit is one); its second, Beta, launches and the preview closes.
        view.gesture(placed(view, 2, 4, 1))
        assertEquals(1, prefs.launchCount("com.b"))
        assertTrue(activity.isFinishing)
    }
}
