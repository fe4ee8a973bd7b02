/*
 * Checks the orbit's pure rules with fixed numbers: RingAssigner splits apps into hub, middle and
 * outer rings by score, folders and overrides; CalibrationSolver turns thumb touches into radii
 * and an arc; OrbitGeometry sizes rings from the screen; RingState places, turns, flings and snaps
 * items.
 */
package com.lantazo.androidorbit.orbit

import com.lantazo.androidorbit.data.AppEntry
import com.lantazo.androidorbit.data.OrbitFolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.text.Collator
import java.util.Locale
import kotlin.math.PI
import kotlin.math.roundToInt

/** The rules under the rings: assignment, calibration, geometry and rotation. */
class OrbitRulesTest {
    private val collator = Collator.getInstance(Locale.ENGLISH)
    private val apps = listOf("Delta", "Alpha", "Echo", "Bravo", "Charlie").map { AppEntry("p.${it.lowercase()}", "p.Main", it) }
    /**
     * These scores fix the ranking: Charlie 30, Alpha and Echo tied at 20, Bravo 0, Delta
     * unscored.
     */
    private val scores = mapOf("p.charlie" to 30L, "p.alpha" to 20L, "p.echo" to 20L, "p.bravo" to 0L)

    private fun List<List<OrbitItem>>.labels() = map { ring -> ring.map { it.label } }

    @Test
    fun `hub takes the best scores, ties go by label, middle and outer follow the ranking`() {
        // Charlie and Alpha win the hub, Alpha beating Echo on the tie by label; Echo and Bravo
        // take the middle and Delta the outer ring; hub and middle are listed by label.
        val rings = RingAssigner.assign(apps, scores, 2, 2, collator, outerAllApps = false)
        assertEquals(listOf(listOf("Alpha", "Charlie"), listOf("Bravo", "Echo"), listOf("Delta")), rings.labels())
        val all = RingAssigner.assign(apps, scores, 2, 2, collator)
        assertEquals(listOf("Alpha", "Bravo", "Charlie", "Delta", "Echo"), all[2].map { it.label })
    }

    @Test
    fun `folders with installed members fill the middle ring and take no ranked app's place`() {
        // The package gone is not installed, so Tools keeps only Bravo and Empty is not shown at
        // all.
        val folders = listOf(OrbitFolder("f1", "Tools", listOf("p.bravo", "gone")), OrbitFolder("f2", "Empty", listOf("gone")))
        val middle = RingAssigner.assign(apps, scores, 2, 2, collator, folders = folders)[1].single() as OrbitItem.Folder
        assertEquals("folder:f1", middle.key)
        assertEquals(listOf("Bravo"), middle.members.map { it.label })
        // Echo and Bravo, displaced from the middle by the folder, lead the outer ring in ranking
        // order, ahead of Delta.
        val outer = RingAssigner.assign(apps, scores, 2, 2, collator, outerAllApps = false, folders = folders)[2]
        assertEquals(listOf("Echo", "Bravo", "Delta"), outer.map { it.label })
    }

    @Test
    fun `overrides move an app to its ring, clamped, and an outer ring of all apps keeps it`() {
        // Keys are package/activity; Alpha's 5 clamps to ring 2, and the key that matches no app
        // is ignored.
        val overrides = mapOf("p.delta/p.Main" to 0, "p.alpha/p.Main" to 5, "unknown" to 1)
        val kept = RingAssigner.assign(apps, scores, 2, 2, collator, overrides = overrides)
        // Forcing Delta in leaves one ranked hub place, and Charlie takes it.
        assertEquals(listOf("Charlie", "Delta"), kept[0].map { it.label })
        assertEquals(5, kept[2].size)
        val moved = RingAssigner.assign(apps, scores, 2, 2, collator, outerAllApps = false, overrides = overrides)
        assertEquals(listOf(listOf("Charlie", "Delta"), listOf("Bravo", "Echo"), listOf("Alpha")), moved.labels())
    }

    @Test
    fun `calibration keeps the fallback without samples, takes medians and spaces and caps the rings`() {
        assertEquals(CalibrationProfile.DEFAULT, CalibrationSolver.solve(emptyList()))
        // Each inner list is one session. The per-session medians give a hub of 64, a middle
        // raised to 98 to keep clear of the hub, and an outer 300 capped at 230.
        val solved = CalibrationSolver.solve(listOf(
            listOf(60f, 64f, 200f).map { ThumbSample(it, 0f) },
            listOf(80f, 90f).map { ThumbSample(it, 0f) },
            listOf(ThumbSample(300f, 0f)),
        ))
        assertEquals(listOf(64f, 98f, 230f), listOf(solved.hubRadiusDp, solved.middleRadiusDp, solved.outerRadiusDp))
        assertEquals(28, solved.iconSizeDp)
        // Under 12 touches the arc stays the fallback's.
        assertEquals(130f, solved.arcStartDeg)
    }

    @Test
    fun `calibration fits the arc around the touches, at least 140 degrees wide`() {
        // Twelve touches spread ±0.5 radians around 180 degrees, about 57 degrees in all.
        val around = List(12) { ThumbSample(100f, (PI + (it - 5.5) / 11).toFloat()) }
        val arc = CalibrationSolver.solve(listOf(around))
        // The arc is centred on 180 and widened to the 140-degree minimum, so it starts at 180 −
        // 70 = 110.
        assertEquals(110f, arc.arcStartDeg, 0.01f)
        assertEquals(140f, arc.arcSpanDeg, 0.01f)
        // Touches on opposite sides have no mean direction: the default arc.
        val opposite = CalibrationSolver.solve(listOf(List(12) { ThumbSample(100f, if (it % 2 == 0) 0f else PI.toFloat()) }))
        assertEquals(170f, opposite.arcSpanDeg)
    }

    @Test
    fun `geometry scales to the design size unless calibrated, and clamps the anchor`() {
        val design = OrbitGeometry.create(860f, 1540f, 2f, 0f, 46)
        assertEquals(listOf(140f, 256f, 372f), listOf(design.hubRadius, design.middleRadius, design.outerRadius))
        assertEquals(83.52f, design.iconSizePx, 0.01f)
        assertEquals(listOf(6, 8, 12), listOf(design.slotsFor(0), design.slotsFor(1), design.slotsFor(2)))
        assertEquals(OrbitPoint(design.anchorX + 10f, design.anchorY), design.pointAt(10f, 0f))

        val small = OrbitGeometry.create(300f, 500f, 1f, 0f, 46)
        assertEquals(50.4f, small.hubRadius, 0.01f)
        // Calibration replaces screen scaling: the same 300×500 screen gets 70, 122 and 175
        // instead of a 50.4 hub.
        val calibrated = OrbitGeometry.create(300f, 500f, 1f, 0f, 46, calibration = CalibrationProfile.DEFAULT)
        assertEquals(listOf(70f, 122f, 175f), listOf(calibrated.hubRadius, calibrated.middleRadius, calibrated.outerRadius))
        assertEquals(37.44f, calibrated.iconSizePx, 0.01f)

        // Shifts of 10,000 px clamp the anchor to (294, 375), inside the 300×500 view.
        val shifted = OrbitGeometry.create(300f, 500f, 1f, 400f, 46, anchorShiftX = 1e4f, anchorShiftY = 1e4f)
        assertEquals(OrbitPoint(294f, 375f), OrbitPoint(shifted.anchorX, shifted.anchorY))
    }

    @Test
    fun `a ring places its items over the arc, wraps them and centres a short ring`() {
        val ring = RingState(1, 100f, 4, 0f, PI.toFloat())
        val step = (PI / 4).toFloat()
        // Four slots at a step of π/4 show only four of the six items.
        assertEquals(listOf(0, 1, 2, 3), ring.placements(6).map { it.itemIndex })
        ring.offset = 1.5f
        // Slot 1 would sit half a step before the arc start, so it is dropped; angles in half steps.
        assertEquals(listOf(2 to 1, 3 to 3, 4 to 5), ring.placements(6).map { it.itemIndex to (2 * it.angleRad / step).roundToInt() })
        // Item indices wrap over the six items, so offset −1 puts item 5 first.
        ring.offset = -1f
        assertEquals(5, ring.placements(6).first().itemIndex)
        // Two items on four slots are centred on the arc, at π/4 and 3π/4 around π/2.
        assertEquals(listOf(1, 3), RingState(1, 100f, 4, 0f, PI.toFloat()).placements(2).map { (it.angleRad / step).roundToInt() })
    }

    @Test
    fun `a drag turns a ring by slots and a fling slows down and snaps to a whole slot`() {
        val ring = RingState(2, 100f, 4, 0f, PI.toFloat())
        // Turning one step forward, π/4, lowers the offset by one slot.
        ring.rotateByAngle((PI / 4).toFloat(), 6)
        assertEquals(-1f, ring.offset)
        ring.offset = 2.3f
        ring.velocity = 5f
        assertEquals(3f, ring.snapTarget(6))
        // Half a second at velocity 5 adds 2.5 to 2.3. After that step the ring reports stopped
        // for threshold 1.
        ring.advanceFling(0.5f, 4f)
        assertEquals(4.8f, ring.offset, 1e-4f)
        assertTrue(ring.hasStopped(1f))
        ring.offset = -1.5f
        // −1.5 wraps by the four items to 2.5.
        ring.normalize(4)
        assertEquals(2.5f, ring.offset)
        assertEquals(0f, ring.snapTarget(1))
    }
}
