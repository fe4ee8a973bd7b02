package com.lantazo.androidorbit.overlay

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.lantazo.androidorbit.data.AppEntry
import com.lantazo.androidorbit.data.OrbitPrefs
import com.lantazo.androidorbit.orbit.OrbitGeometry
import com.lantazo.androidorbit.orbit.OrbitItem
import com.lantazo.androidorbit.orbit.OrbitPoint
import com.lantazo.androidorbit.orbit.RingState
import com.lantazo.androidorbit.waitFor
import java.time.Duration
import kotlin.math.floor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The geometry [view] lays its rings out with, from the same prefs it reads. */
fun geometryOf(view: View): OrbitGeometry {
    val prefs = OrbitPrefs(view.context)
    val d = view.resources.displayMetrics.density
    return OrbitGeometry.create(
        view.width.toFloat(), view.height.toFloat(), d, 0f, prefs.iconSizeDp, prefs.ringGapDp.toFloat(),
        prefs.calibration, prefs.anchorShiftXDp * d, prefs.anchorShiftYDp * d,
    )
}

/** The centre of the [n]th item placed on [ring] when it holds [count] items. */
fun placed(view: View, ring: Int, count: Int, n: Int): OrbitPoint {
    val g = geometryOf(view)
    val state = RingState(ring, g.radiusFor(ring), g.slotsFor(ring), g.arcStartRad, g.arcSpanRad)
    state.offset = OrbitPrefs(view.context).ringOffset(ring)
    return g.pointAt(state.radius, state.placements(count)[n].angleRad)
}

fun OrbitGeometry.at(ring: Int, degrees: Int) = pointAt(radiusFor(ring), Math.toRadians(degrees.toDouble()).toFloat())

/** One touch through [points], 10 ms apart: down at the first, up at the last (a tap when only one). */
fun View.gesture(vararg points: OrbitPoint) {
    val start = SystemClock.uptimeMillis()
    val path = if (points.size == 1) arrayOf(points[0], points[0]) else points
    path.forEachIndexed { i, p ->
        val action = when (i) {
            0 -> MotionEvent.ACTION_DOWN
            path.lastIndex -> MotionEvent.ACTION_UP
            else -> MotionEvent.ACTION_MOVE
        }
        val event = MotionEvent.obtain(start, start + i * 10L, action, p.x, p.y, 0)
        dispatchTouchEvent(event)
        event.recycle()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OrbitOverlayViewTest {
    @Test
    fun touchesHitTheRingUnderThemAndAFlingSettlesOnASlot() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = OrbitOverlayView(activity)
        activity.setContentView(view)
        val prefs = OrbitPrefs(activity)
        val apps = (1..20).map { OrbitItem.App(AppEntry("p$it", "p$it.Main", "App $it")) }
        view.bind(prefs, listOf(apps.take(3), apps.take(4), apps), emptyMap(), prefs.iconSizeDp)
        var closes = 0
        view.setOnCloseRequested { closes++ }
        view.open()
        waitFor { view.width > 0 }
        val g = geometryOf(view)

        // Off the arc but on a ring's band is still the ring: only a tap beyond the rings closes.
        view.gesture(g.at(2, 0))
        assertEquals(0, closes)
        view.gesture(g.at(2, 0).let { OrbitPoint(it.x, it.y - 3 * g.outerRadius) })
        assertEquals(1, closes)

        // A quick drag along the outer ring turns that ring alone; it coasts, then rests on a slot.
        view.gesture(*(200..240 step 10).map { g.at(2, it) }.toTypedArray())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        val offset = prefs.ringOffset(2)
        assertTrue("offset $offset", offset > 0f && offset == floor(offset))
        assertEquals(0f, prefs.ringOffset(1))
    }
}
