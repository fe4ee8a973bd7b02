/*
 * Checks how MainActivity starts and stops OrbitService: the overlay-permission detour, the
 * enabled flag in OrbitPrefs, and the start and stop intents recorded by the shadow application.
 * It also covers launch and newIntent extras that do the same without taps. Robolectric only
 * records a started service, so startNextService builds the service from the last recorded start
 * intent and runs create and then startCommand. Each test destroys the services it built.
 */
package com.lantazo.androidorbit

import android.content.Intent
import android.provider.Settings
import android.widget.Button
import android.widget.RadioButton
import android.widget.TextView
import com.lantazo.androidorbit.data.OrbitPrefs
import com.lantazo.androidorbit.data.TriggerMode
import com.lantazo.androidorbit.service.OrbitService
import com.lantazo.androidorbit.service.orbitView
import com.lantazo.androidorbit.service.overlays
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = OrbitPrefs(app)

    /**
     * Consumes the recorded start intent and calls onStartCommand with flags 0 and start id 1.
     * Each call needs a fresh start to have been recorded.
     */
    private fun startNextService() =
        Robolectric.buildService(OrbitService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)

    @Test
    fun `start asks for the overlay permission, then runs the service until stopped`() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val toggle = activity.findViewById<Button>(R.id.btnToggleService)
        toggle.performClick()
        // ShadowSettings reports no overlay permission until set, so the first tap only opens the
        // permission screen.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).nextStartedActivity.action)

        ShadowSettings.setCanDrawOverlays(true)
        toggle.performClick()
        assertTrue(prefs.enabled)
        val service = startNextService()
        // Once started, the service has added exactly one overlay.
        assertEquals(1, overlays().size)
        // The label and status follow each tap at once, with no resume in between.
        val status = activity.findViewById<TextView>(R.id.tvServiceStatus)
        assertEquals(app.getString(R.string.service_stop) to app.getString(R.string.service_running), toggle.text to status.text)
        toggle.performClick()
        assertFalse(prefs.enabled)
        assertEquals(app.getString(R.string.service_start) to app.getString(R.string.service_stopped), toggle.text to status.text)
        // Stopping is seen as a recorded stop of OrbitService by class name.
        assertEquals(OrbitService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        // In accessibility mode Start turns Orbit on and sends the user to enable the service.
        activity.findViewById<RadioButton>(R.id.rbAccessibility).performClick()
        toggle.performClick()
        assertTrue(prefs.enabled)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // Destroys the service built above so that its overlay does not outlive the test.
        service.destroy()
    }

    @Test
    fun `debug extras start Orbit open, switch the mode as a pick does, and stop it`() {
        ShadowSettings.setCanDrawOverlays(true)
        val launch = Intent(app, MainActivity::class.java).putExtra("start_overlay", true).putExtra("open_orbit", true)
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val first = startNextService()
        // The open_orbit extra makes the running service show its orbit view. This may happen
        // after posted work, hence the wait.
        waitFor { orbitView() != null }

        // A mode switch by intent stops the running orbit, as picking the mode on the screen does.
        controller.newIntent(Intent().putExtra("trigger_mode", TriggerMode.ACCESSIBILITY.name))
        assertEquals(TriggerMode.ACCESSIBILITY, prefs.triggerMode)
        assertTrue(controller.get().findViewById<RadioButton>(R.id.rbAccessibility).isChecked)
        assertFalse(prefs.enabled)
        assertEquals(OrbitService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        first.destroy()

        // The mode is passed by its enum name; together with start_overlay it re-enables Orbit and
        // records a new service start.
        controller.newIntent(Intent().putExtra("trigger_mode", "OVERLAY").putExtra("start_overlay", true))
        assertTrue(prefs.enabled)
        val second = startNextService()
        // stop_overlay alone turns Orbit off again.
        controller.newIntent(Intent().putExtra("stop_overlay", true))
        assertFalse(prefs.enabled)
        second.destroy()
    }
}
