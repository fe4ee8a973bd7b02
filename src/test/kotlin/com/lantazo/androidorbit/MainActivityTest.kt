/*
 * Covers MainActivity's settings screen without running the service. The tests check the
 * permission statuses and the buttons that lead to system settings, the trigger-mode choice, and
 * the sliders and switches saved to OrbitPrefs. They also check the usage and calibration summary
 * with its two reset buttons, and that R's compiled ids match the packaged resources. Each
 * expectation is read from the same OrbitPrefs the activity writes, or from view texts compared
 * with getString values.
 */
package com.lantazo.androidorbit

import android.app.Activity
import android.content.ClipboardManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.lantazo.androidorbit.data.OrbitPrefs
import com.lantazo.androidorbit.data.TriggerMode
import com.lantazo.androidorbit.orbit.CalibrationProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = OrbitPrefs(app)

    /**
     * Returns a TextView's text as a String so it can be compared with getString results.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun `statuses show what is granted and the grant buttons open their screens`() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertEquals(app.getString(R.string.status_denied), activity.text(R.id.tvOverlayStatus))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.overlayHelp).visibility)
        assertTrue(activity.text(R.id.tvDiagnostics).contains("canDrawOverlays: false"))
        assertEquals(app.getString(R.string.service_needs_overlay), activity.text(R.id.tvServiceStatus))

        activity.findViewById<Button>(R.id.btnUsagePermission).performClick()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        activity.findViewById<Button>(R.id.btnOverlayPermission).performClick()
        val overlay = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
        assertEquals("package:${app.packageName}", overlay.dataString)
        activity.findViewById<Button>(R.id.btnCopyAdb).performClick()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text
        // The copied text is the adb appops command that allows SYSTEM_ALERT_WINDOW for this
        // package.
        assertEquals("adb shell appops set ${app.packageName} SYSTEM_ALERT_WINDOW allow", clip)

        // Granted in the settings screen: back on the main screen the help goes away.
        ShadowSettings.setCanDrawOverlays(true)
        // The granted state shows only after the activity passes through pause and resume, as on
        // returning from the settings screen.
        controller.pause().resume()
        assertEquals(app.getString(R.string.status_granted), activity.text(R.id.tvOverlayStatus))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.overlayHelp).visibility)
        assertEquals(app.getString(R.string.service_stopped), activity.text(R.id.tvServiceStatus))
    }

    @Test
    fun `choosing the trigger mode saves it and stops a running orbit`() {
        // Orbit is enabled before launch so that the mode change has a running orbit to stop.
        prefs.enabled = true
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<RadioButton>(R.id.rbAccessibility).performClick()
        assertEquals(TriggerMode.ACCESSIBILITY, prefs.triggerMode)
        assertFalse(prefs.enabled)
        // The stop request names OrbitService by its full class name.
        assertEquals("com.lantazo.androidorbit.service.OrbitService", shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rowAccessibility).visibility)
        assertEquals(app.getString(R.string.service_needs_accessibility), activity.text(R.id.tvServiceStatus))
    }

    @Test
    fun `sliders and switches are saved and shown in their labels`() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Progress maps to dp as consistent with floor plus progress: 32 + 10 = 42 here, and 44 +
        // 40 = 84 for the ring gap. 32 and 44 are the floors that reads clamp to in DataRulesTest.
        activity.findViewById<SeekBar>(R.id.seekIconSize).progress = 10
        assertEquals(42, prefs.iconSizeDp)
        assertEquals(app.getString(R.string.setting_icon_size, 42), activity.text(R.id.tvIconSize))
        activity.findViewById<SeekBar>(R.id.seekRingGap).progress = 40
        assertEquals(84, prefs.ringGapDp)
        // The handle switch starts on, so one click stores false.
        activity.findViewById<Switch>(R.id.swHandle).performClick()
        assertFalse(prefs.showHandle)
    }

    @Test
    fun `summary names the hub's top apps until the statistics and the calibration are reset`() {
        installApps(app, "a.mail" to "Mail", "a.maps" to "Maps", "a.notes" to "Notes", "a.camera" to "Camera")
        // With a hub of three, launches give Maps two and Mail and Notes one each. Camera has none
        // and is left out.
        prefs.hubCapacity = 3
        listOf("a.notes", "a.maps", "a.maps", "a.mail").forEach(prefs::recordLaunch)
        prefs.calibration = CalibrationProfile.DEFAULT.copy(iconSizeDp = 60)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The top apps are listed by label, not by count: Maps has the most launches yet comes
        // second.
        val top = app.getString(R.string.summary_top, "Mail, Maps, Notes")
        waitFor { activity.text(R.id.tvTop) == top }
        // The four installed apps and Orbit itself.
        assertEquals(app.getString(R.string.summary_apps, 5, app.getString(R.string.mode_overlay)), activity.text(R.id.tvSummary))
        // The expected status string is fixed by CalibrationProfile.DEFAULT's numbers; changing
        // that profile changes this text.
        assertEquals(app.getString(R.string.calibration_status_on, "70/122/175 dp · 170°"), activity.text(R.id.tvCalibrationStatus))

        activity.findViewById<Button>(R.id.btnResetStats).performClick()
        waitFor { activity.text(R.id.tvTop) == app.getString(R.string.summary_no_usage) }
        // The reset clears launch counts, so a.maps drops from 2 to 0 and the summary reports no
        // usage.
        assertEquals(0, prefs.launchCount("a.maps"))

        activity.findViewById<Button>(R.id.btnResetCalibration).performClick()
        assertNull(prefs.calibration)
        // Resetting the calibration also sets the icon size preference back to the default
        // profile's value.
        assertEquals(CalibrationProfile.DEFAULT.iconSizeDp, prefs.iconSizeDp)
        assertEquals(app.getString(R.string.calibration_status_off), activity.text(R.id.tvCalibrationStatus))
    }

    @Test
    fun `every compiled resource id is the one the packaged resources give`() {
        // Reflects over every nested R class and its fields. getIdentifier returns 0 for an
        // unknown name, so a missing or renumbered resource fails with its type/name as the
        // message.
        for (type in R::class.java.classes) for (field in type.fields) {
            assertEquals("${type.simpleName}/${field.name}", field.getInt(null),
                app.resources.getIdentifier(field.name, type.simpleName, app.packageName))
        }
    }
}
