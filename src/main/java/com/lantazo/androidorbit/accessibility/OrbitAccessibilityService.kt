/*
 * Hosts the orbit overlay from an accessibility service, depending on stored preferences. On
 * connect it creates OrbitPrefs, registers a change listener and calls applyMode. applyMode keeps
 * one OverlayWindowController, using the accessibility overlay window type, only while the orbit
 * is enabled and the mode is ACCESSIBILITY, and destroys it otherwise. Unbind and destroy tear the
 * controller down, and configuration changes are passed on to it.
 */
package com.lantazo.androidorbit.accessibility

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.util.Log
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import com.lantazo.androidorbit.data.OrbitPrefs
import com.lantazo.androidorbit.data.TriggerMode
import com.lantazo.androidorbit.service.OverlayWindowController

/**
 * ACCESSIBILITY-trigger host: shows Orbit in an accessibility overlay window
 * while the orbit is enabled and the trigger mode is [TriggerMode.ACCESSIBILITY].
 * It ignores all accessibility events.
 */
class OrbitAccessibilityService : AccessibilityService() {

    /**
     * Stays null until onServiceConnected, so applyMode called earlier takes the destroy branch.
     */
    private var prefs: OrbitPrefs? = null
    private var controller: OverlayWindowController? = null

    /**
     * Changes to any other key are ignored and leave the window as it is.
     */
    private val prefListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == OrbitPrefs.KEY_NAME_ENABLED || key == OrbitPrefs.KEY_NAME_TRIGGER_MODE) applyMode()
        }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    override fun onServiceConnected() {
        super.onServiceConnected()
        prefs = OrbitPrefs(this)
        prefs?.registerListener(prefListener)
        applyMode()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        controller?.onConfigurationChanged()
    }

    override fun onUnbind(intent: Intent?): Boolean {
        destroyController()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        destroyController()
        prefs?.unregisterListener(prefListener)
        super.onDestroy()
    }

    private fun applyMode() {
        val p = prefs
        val shouldHost = p != null && p.enabled && p.triggerMode == TriggerMode.ACCESSIBILITY
        if (shouldHost) {
            // Keeps a single window when either watched key changes again while hosting is already
            // active.
            if (controller != null) return
            Log.i(TAG, "Starting accessibility orbit host")
            val c = OverlayWindowController(this, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY)
            controller = c
            c.warmUp()
            c.showHandle()
        } else {
            destroyController()
        }
    }

    private fun destroyController() {
        controller?.destroy()
        // Clearing the field lets a later applyMode build a fresh controller.
        controller = null
    }

    private companion object {
        const val TAG = "OrbitAccessibility"
    }
}
