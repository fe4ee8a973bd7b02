/*
 * Checks the orbit's hosts by counting windows in Robolectric's window manager: OrbitService's
 * notification, Stop action and handle; opening the orbit from the handle and launching an app;
 * and the accessibility service adding or removing its handle as prefs change. overlays and
 * orbitView find windows by layout type, and touch sends one event where gesture sends a whole
 * down-to-up sequence.
 */
package com.lantazo.androidorbit.service

import android.app.Notification
import android.app.NotificationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY
import android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
import com.lantazo.androidorbit.R
import com.lantazo.androidorbit.accessibility.OrbitAccessibilityService
import com.lantazo.androidorbit.data.OrbitPrefs
import com.lantazo.androidorbit.data.TriggerMode
import com.lantazo.androidorbit.installApps
import com.lantazo.androidorbit.overlay.OrbitOverlayView
import com.lantazo.androidorbit.overlay.gesture
import com.lantazo.androidorbit.overlay.placed
import com.lantazo.androidorbit.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

/** Overlay windows of [type] on the display, whichever context added them. */
fun overlays(type: Int = TYPE_APPLICATION_OVERLAY): List<View> {
    val wm = RuntimeEnvironment.getApplication().getSystemService(WindowManager::class.java)
    // The shadow records each view added through the window manager, and its
    // WindowManager.LayoutParams type tells handle and orbit windows apart from accessibility
    // overlays.
    return Shadow.extract<ShadowWindowManagerImpl>(wm).views
        .filter { (it.layoutParams as WindowManager.LayoutParams).type == type }
}

/** The full-screen orbit window's view, once the orbit is open. */
fun orbitView(): OrbitOverlayView? = overlays().firstNotNullOfOrNull { (it as? ViewGroup)?.getChildAt(0) as? OrbitOverlayView }

fun touch(view: View, action: Int, x: Float, y: Float) {
    // Down time 0 and no follow-up event: a lone ACTION_DOWN is enough to test what reacts to a
    // press.
    view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))
}

@RunWith(RobolectricTestRunner::class)
class OrbitServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = OrbitPrefs(app)

    // The foreground notification and the handle; Stop turns Orbit off and stops the service.
    @Test
    fun serviceShowsNotificationAndHandleUntilStopped() {
        prefs.enabled = true
        val controller = Robolectric.buildService(OrbitService::class.java).create()
        val service = controller.get()
        assertEquals(1, overlays().size)
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.notification_title), n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.notification_stop), n.actions.single().title)

        // Replays the intent saved in the Stop action's PendingIntent as a start command with
        // start id 2.
        service.onStartCommand(shadowOf(n.actions[0].actionIntent).savedIntent, 0, 2)
        assertFalse(prefs.enabled)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // Destroying the service must also remove the handle window.
        controller.destroy()
        assertTrue(overlays().isEmpty())
    }

    // Touching the handle opens the orbit; tapping an app launches it, counts it and closes.
    @Test
    fun handleOpensOrbitAndAppLaunchesFromIt() {
        installApps(app, "org.example.mail" to "Mail")
        val service = Robolectric.buildService(OrbitService::class.java).create()
        // A single down at (0, 0), in the handle window's own coordinates, opens the orbit.
        touch(overlays().single(), MotionEvent.ACTION_DOWN, 0f, 0f)
        waitFor { (orbitView()?.width ?: 0) > 0 }
        // The hub holds Mail and Orbit itself, by label.
        orbitView()!!.let { it.gesture(placed(it, 0, 2, 0)) }
        // The launch is counted and the orbit window closes, leaving the handle as the only
        // overlay.
        assertEquals(1, prefs.launchCount("org.example.mail"))
        assertEquals(1, overlays().size)
        service.destroy()
    }

    // The accessibility service shows the handle while enabled in accessibility mode only.
    @Test
    fun accessibilityHostComesAndGoesWithPrefs() {
        val service = Robolectric.buildService(OrbitAccessibilityService::class.java).create()
        // onServiceConnected is protected, so it is called by reflection, and before the prefs
        // change, so the service is connected when they do.
        ReflectionHelpers.callInstanceMethod<Unit>(service.get(), "onServiceConnected")
        prefs.triggerMode = TriggerMode.ACCESSIBILITY
        prefs.enabled = true
        assertEquals(1, overlays(TYPE_ACCESSIBILITY_OVERLAY).size)
        // Switching to overlay mode removes the accessibility window while Orbit stays enabled.
        prefs.triggerMode = TriggerMode.OVERLAY
        assertTrue(overlays(TYPE_ACCESSIBILITY_OVERLAY).isEmpty())
        service.destroy()
    }
}
