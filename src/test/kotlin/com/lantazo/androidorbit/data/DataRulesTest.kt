/*
 * Checks the stored rules through OrbitPrefs and its helpers. Some tests also write the shared
 * preferences file "android_orbit" directly, with keys like icon_size_dp, to plant values the
 * setters would refuse. This shows that clamping and fallbacks apply when values are read, not
 * only when they are written.
 */
package com.lantazo.androidorbit.data

import android.app.AppOpsManager
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Process
import com.lantazo.androidorbit.launch.AppLauncher
import com.lantazo.androidorbit.orbit.CalibrationProfile
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

/** The stored rules: folders' JSON, the preferences, the usage scores and the launch paths. */
@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = OrbitPrefs(app)
    /**
     * The same preferences file OrbitPrefs uses. commit() writes synchronously, so the next read
     * sees the planted value.
     */
    private val raw = app.getSharedPreferences("android_orbit", Context.MODE_PRIVATE)

    @Test
    fun `folders survive their JSON, and bad JSON means no folders`() {
        val folders = listOf(OrbitFolder("f1", "Work", listOf("a", "b")), OrbitFolder("f2", "Play", emptyList()))
        assertEquals(folders, OrbitFolder.decode(OrbitFolder.encode(folders)))
        // Truncated JSON and null both decode to an empty list instead of throwing.
        assertEquals(emptyList<OrbitFolder>(), OrbitFolder.decode("[{"))
        assertEquals(emptyList<OrbitFolder>(), OrbitFolder.decode(null))
        // An empty object gives a blank id and name and no packages.
        assertEquals(OrbitFolder("", "", emptyList()), OrbitFolder.fromJson(JSONObject()))
    }

    @Test
    fun `ranged settings are clamped when written and when read, an unknown mode reads as overlay`() {
        prefs.iconSizeDp = 100
        prefs.ringGapDp = 10
        prefs.sensitivity = 5f
        prefs.hubCapacity = 1
        prefs.anchorShiftXDp = -1000f
        // Writes are clamped: icon 100→64, gap 10→44, hub 1→3, sensitivity 5→2, anchor shift
        // −1000→−260.
        assertEquals(listOf(64, 44, 3), listOf(prefs.iconSizeDp, prefs.ringGapDp, prefs.hubCapacity))
        assertEquals(listOf(2f, -260f), listOf(prefs.sensitivity, prefs.anchorShiftXDp))
        raw.edit().putInt("icon_size_dp", 10).putInt("middle_capacity", 99).putString("trigger_mode", "EDGE").commit()
        // Raw values are clamped on read: icon 10→32 and middle capacity 99→30.
        assertEquals(listOf(32, 30), listOf(prefs.iconSizeDp, prefs.middleCapacity))
        assertEquals(TriggerMode.OVERLAY, prefs.triggerMode)
    }

    @Test
    fun `clearing the calibration keeps its numbers behind the flag`() {
        val profile = CalibrationProfile(60f, 110f, 160f, 120f, 150f, 38)
        prefs.calibration = profile
        assertEquals(profile, prefs.calibration)
        prefs.calibration = null
        assertNull(prefs.calibration)
        // Clearing only lowered the flag; raising it again brings back the same six numbers.
        raw.edit().putBoolean("calibrated", true).commit()
        assertEquals(profile, prefs.calibration)
    }

    @Test
    fun `ring overrides keep rings 0 to 2 only`() {
        // An override of 5 is stored as 2, and 0 is kept.
        prefs.setRingOverride("a/A", 5)
        prefs.setRingOverride("b/B", 0)
        assertEquals(mapOf("a/A" to 2, "b/B" to 0), prefs.ringOverrides)
        raw.edit().putString("ring_overrides", """{"x": 7, "y": "hub", "z": 1}""").commit()
        // Entry 7 is out of range and "hub" is not a number, so only z survives; unparsable JSON
        // gives an empty map.
        assertEquals(mapOf("z" to 1), prefs.ringOverrides)
        raw.edit().putString("ring_overrides", "{").commit()
        assertEquals(emptyMap<String, Int>(), prefs.ringOverrides)
    }

    @Test
    fun `launches count two minutes each, foreground time adds up, and a reset keeps the other settings`() {
        prefs.iconSizeDp = 50
        repeat(3) { prefs.recordLaunch("a") }
        prefs.recordLaunch("b")
        shadowOf(app.getSystemService(UsageStatsManager::class.java)).apply {
            addUsageStats(UsageStatsManager.INTERVAL_DAILY, usage("a", 300_000))
            addUsageStats(UsageStatsManager.INTERVAL_DAILY, usage("c", 60_000))
        }
        val usage = UsageRepository(app, prefs)
        // Each launch counts 120,000 ms. a is 3 × 120,000 + 300,000 = 660,000, b is one launch at
        // 120,000, and c has foreground time only, 60,000.
        assertEquals(mapOf("a" to 660_000L, "b" to 120_000L, "c" to 60_000L), usage.scores())
        // Without usage access only the launches count.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_IGNORED)
        assertEquals(mapOf("a" to 360_000L, "b" to 120_000L), usage.scores())

        prefs.resetLaunchCounts()
        assertEquals(emptyMap<String, Int>(), prefs.allLaunchCounts())
        // The reset empties launch counts but leaves other settings such as the icon size at 50.
        assertEquals(50, prefs.iconSizeDp)
    }

    @Test
    fun `a launch falls back to the launcher intent and fails only when both paths fail`() {
        val entry = AppEntry("a.mail", "a.mail.Main", "Mail")
        assertTrue(AppLauncher.launch(app, entry))
        var opens = true
        // Makes LauncherApps unavailable so the launcher-intent fallback is taken. startActivity
        // can then be made to fail through opens.
        val noLauncherApps = object : ContextWrapper(app) {
            override fun getSystemService(name: String): Any? = if (name == LAUNCHER_APPS_SERVICE) null else super.getSystemService(name)
            override fun startActivity(intent: Intent) = if (opens) super.startActivity(intent) else throw ActivityNotFoundException()
        }
        assertTrue(AppLauncher.launch(noLauncherApps, entry))
        val started = shadowOf(app).nextStartedActivity
        assertEquals("a.mail/a.mail.Main", started.component!!.flattenToString())
        assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER))
        // The fallback intent names the exact component, carries the launcher category and the
        // new-task and reset-task flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED, started.flags)
        opens = false
        // With both paths failing, launch returns false instead of throwing.
        assertFalse(AppLauncher.launch(noLauncherApps, entry))
    }

    /**
     * Builds a usage record for the hour ending now with the given foreground time.
     */
    private fun usage(pkg: String, foregroundMs: Long): UsageStats = UsageStatsBuilder.newBuilder().setPackageName(pkg)
        .setTotalTimeInForeground(foregroundMs).setFirstTimeStamp(System.currentTimeMillis() - 3_600_000)
        .setLastTimeStamp(System.currentTimeMillis()).build()
}
