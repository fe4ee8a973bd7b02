package com.lantazo.androidorbit.orbit

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Mutable rotation state for one ring.
 *
 * `offset` is measured in slots and is a virtual, unbounded value (it may go
 * negative or exceed the item count) so rotation animates smoothly. Real item
 * wrapping happens at placement time by folding the virtual slot index with
 * [Math.floorMod] against the item count.
 *
 * A [fullCircle] ring spaces its items over the full 360° (FULL_CIRCLE_RAD);
 * otherwise items are spread over the arc starting at `arcStartRad` and
 * spanning `arcSpanRad`. When the item count is below the slot capacity the
 * items are centered by half a step. [isRotatable] is whether the ring has
 * enough items to spin at all.
 */
class RingState(
    val index: Int,
    val radius: Float,
    val slots: Int,
    val arcStartRad: Float,
    val arcSpanRad: Float,
    val fullCircle: Boolean = false
) {
    /** Rotation in slots. */
    var offset: Float = 0f

    /** Fling velocity in slots/sec. */
    var velocity: Float = 0f

    /** Items actually shown this frame (compacts below slot capacity). */
    fun visibleCount(itemCount: Int): Int = minOf(itemCount, slots).coerceAtLeast(0)

    /**
     * Angular pitch (radians) between adjacent slots.
     *
     * Sized to the actual displayed item count so items are evenly spaced. A
     * full-circle ring spans the whole 360° (FULL_CIRCLE_RAD); any other ring
     * spreads the count over its arc (arcSpanRad).
     */
    fun stepRad(itemCount: Int): Float {
        val visible = visibleCount(itemCount)
        if (visible <= 0) return 0f
        val span = if (fullCircle) FULL_CIRCLE_RAD else arcSpanRad
        return span / visible
    }

    /** Whether there is anything to rotate: a single item cannot rotate. */
    fun isRotatable(itemCount: Int): Boolean = itemCount > 1

    /** Rotates [offset] by a pointer-angle delta (radians). */
    fun rotateByAngle(deltaRad: Float, itemCount: Int) {
        val step = stepRad(itemCount)
        // A zero step (no items) would divide by zero. Example: 8 items on a full circle gives a
        // step of about 0.785 rad, so a 0.785 rad drag lowers offset by 1.
        if (step > 0f) offset -= deltaRad / step
    }

    /**
     * The inertial-release target slot: where the current fling should settle.
     * Projects a short distance along [velocity], then snaps to the nearest
     * whole slot.
     */
    fun snapTarget(itemCount: Int): Float {
        if (!isRotatable(itemCount)) return 0f
        // Looks 0.1 s ahead. Example: offset 2.3 and velocity 5 give 2.8, which rounds to 3.
        return (offset + velocity * 0.1f).roundToInt().toFloat()
    }

    /**
     * Integrates inertia over [deltaSeconds]:
     *   offset += velocity * dt
     *   velocity *= exp(-friction * dt)
     */
    fun advanceFling(deltaSeconds: Float, friction: Float) {
        if (deltaSeconds <= 0f) return
        offset += velocity * deltaSeconds
        // Exponential decay: friction 4 over 0.5 s keeps about 13.5% of velocity.
        velocity *= exp(-friction * deltaSeconds)
    }

    /** Whether the fling has settled enough to snap and stop. */
    fun hasStopped(threshold: Float): Boolean =
        abs(velocity) < threshold

    /** Keeps [offset] inside one cycle to bound drift on a long spin. */
    fun normalize(itemCount: Int) {
        // With one or no items there is no cycle, so offset resets to 0.
        offset = if (itemCount > 1) positiveModulo(offset, itemCount.toFloat()) else 0f
    }

    /**
     * Resolves the current frame's placement for a visible slot i. Real item
     * identity is `floorMod(baseSlot + i, itemCount)` so items wrap infinitely
     * and gap-free as the virtual offset drifts.
     *
     * [extra] widens the window with off-screen slots on both sides; on a ring
     * that is not a full circle, slots further than [extra] steps outside the
     * arc are dropped.
     */
    fun placements(itemCount: Int, extra: Int = 0): List<RingPlacement> {
        val visible = visibleCount(itemCount)
        if (visible <= 0) return emptyList()
        val step = stepRad(itemCount)
        // floor, not truncation: an offset of -0.5 gives slot -1, keeping the window continuous
        // below zero.
        val baseSlot = floor(offset).toInt()
        // Center a partial sector when fewer items than slots (full rings: 0).
        val centering = if (itemCount < slots) step / 2f else 0f
        val result = ArrayList<RingPlacement>(visible + (2 * extra))
        val margin = extra * step + EPSILON
        val upper = arcStartRad + arcSpanRad + margin
        val lower = arcStartRad - margin
        for (i in -extra until visible + extra) {
            val absolute = baseSlot + i
            // Example: offset 2.25 gives baseSlot 2, so slot i=0 sits a quarter step before the
            // arc start.
            val angle = arcStartRad + centering + ((absolute - offset) * step)
            // EPSILON keeps slots that land exactly on an arc edge despite float error.
            if (!fullCircle && (angle < lower || angle > upper)) continue
            result += RingPlacement(
                itemIndex = Math.floorMod(absolute, itemCount),
                angleRad = angle,
                virtualIndex = absolute
            )
        }
        return result
    }

    /** positive modulo so offset stays non-negative. */
    private fun positiveModulo(value: Float, modulus: Float): Float {
        if (modulus <= 0f) return 0f
        val r = value % modulus
        // Example: -1.5 % 4 is -1.5, which shifts to 2.5.
        return if (r < 0f) r + modulus else r
    }

    private companion object {
        const val FULL_CIRCLE_RAD = (2.0 * PI).toFloat()
        const val EPSILON = 0.0001f
    }
}
