/*
 * Drives the calibration screen through its three ring steps on a 411×891 dp screen with synthetic
 * touches. It checks three things: a step with too few touches is refused with a toast, a finished
 * run stores a calibration profile in OrbitPrefs, and the screen then finishes. Touch points come
 * from geometryOf and at on the overlay view itself, so the test follows the view's own ring
 * layout.
 */
package com.lantazo.androidorbit

import android.view.View
import android.widget.Button
import com.lantazo.androidorbit.data.OrbitPrefs
import com.lantazo.androidorbit.overlay.OrbitOverlayView
import com.lantazo.androidorbit.overlay.at
import com.lantazo.androidorbit.overlay.geometryOf
import com.lantazo.androidorbit.overlay.gesture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CalibrationActivityTest {
    @Test
    fun touchesOnEachRingInTurnSaveAProfile() {
        val activity = Robolectric.buildActivity(CalibrationActivity::class.java).setup().get()
        val view = activity.findViewById<OrbitOverlayView>(R.id.calibrationOrbit)
        // Touches are aimed only once the orbit view is visible, after pending main-looper work
        // has run, so that geometryOf reads a laid-out view.
        waitFor { view.visibility == View.VISIBLE }
        val next = activity.findViewById<Button>(R.id.btnCalibrationNext)
        val g = geometryOf(view)
        // Rings 0, 1 and 2 each get angles 140° to 245° (140 + 15 × 7), so every step covers a
        // 105° arc.
        for (ring in 0..2) {
            // Eight touches 15° apart on the step's ring: enough samples over enough of the arc.
            (0 until 8).forEach { i ->
                if (ring == 0 && i == 7) {
                    next.performClick()
                    assertEquals(activity.getString(R.string.calibration_need_more), ShadowToast.getTextOfLatestToast())
                }
                view.gesture(g.at(ring, 140 + 15 * i))
            }
            next.performClick()
        }
        assertNotNull(OrbitPrefs(activity).calibration)
        assertTrue(activity.isFinishing)
    }
}
