/*
 * Computes the pixel layout for three rings of icons laid along an arc around an anchor point near
 * the lower right of the screen. The companion's create turns screen size, density, bottom inset
 * and an optional calibration profile into an immutable OrbitGeometry. It derives the radii, icon
 * sizes, arc angles and slot count of each ring. Callers then query radiusFor, iconSizeFor and
 * slotsFor by ring index and place each icon with pointAt.
 */
package com.lantazo.androidorbit.orbit

import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

data class OrbitGeometry(
    val widthPx: Float,
    val heightPx: Float,
    val density: Float,
    val anchorX: Float,
    val anchorY: Float,
    val hubRadius: Float,
    val hubIconRadius: Float,
    val middleRadius: Float,
    val outerRadius: Float,
    val iconSizePx: Float,
    val hubIconSizePx: Float,
    val arcStartRad: Float,
    val arcSpanRad: Float,
    val hubSlots: Int,
    val middleSlots: Int,
    val outerSlots: Int
) {
    /**
     * End angle of the arc in radians; with the defaults, 130° plus 170° gives 300°.
     */
    val arcEndRad: Float
        get() = arcStartRad + arcSpanRad

    /**
     * Index 0 is the hub and 1 the middle ring; every other index, including negative ones, maps
     * to the outer ring.
     */
    fun radiusFor(ringIndex: Int): Float = when (ringIndex) {
        0 -> hubIconRadius
        1 -> middleRadius
        else -> outerRadius
    }

    fun iconSizeFor(ringIndex: Int): Float = if (ringIndex == 0) hubIconSizePx else iconSizePx

    fun slotsFor(ringIndex: Int): Int = when (ringIndex) {
        0 -> hubSlots
        1 -> middleSlots
        else -> outerSlots
    }

    /**
     * Converts polar coordinates around the anchor to pixels, with angle 0 pointing along +x.
     */
    fun pointAt(radius: Float, angleRad: Float): OrbitPoint = OrbitPoint(
        x = anchorX + radius * cos(angleRad),
        y = anchorY + radius * sin(angleRad)
    )

    companion object {
        const val ANCHOR_X_FRACTION = 0.733f
        const val ANCHOR_Y_FRACTION = 0.838f

        const val DESIGN_WIDTH_DP = 430f
        const val DESIGN_HEIGHT_DP = 770f
        private const val HUB_RADIUS_DP = 70f
        const val DEFAULT_RING_GAP_DP = 58f
        private const val HUB_ICON_SIZE_FACTOR = 0.90f
        private const val PITCH_FACTOR = 1.08f
        private const val HUB_SLOTS = 6
        private const val ARC_START_DEGREES = 130f
        private const val ARC_SPAN_DEGREES = 170f
        private const val MAX_ICON_TO_RING_GAP = 0.72f
        private const val MIN_ANCHOR_X_FRACTION = 0.25f
        private const val MAX_ANCHOR_X_FRACTION = 0.98f
        private const val MIN_ANCHOR_Y_FRACTION = 0.30f
        private const val MAX_ANCHOR_Y_FRACTION = 1.00f

        fun create(
            widthPx: Float,
            heightPx: Float,
            density: Float,
            bottomInsetPx: Float,
            iconSizeDp: Int,
            ringGapDp: Float = DEFAULT_RING_GAP_DP,
            calibration: CalibrationProfile? = null,
            anchorShiftX: Float = 0f,
            anchorShiftY: Float = 0f
        ): OrbitGeometry {
            // The usable height drops the bottom inset but never falls below three quarters of the
            // full height: 2000 px with a 600 px inset gives 1500, not 1400.
            val safeHeight = (heightPx - bottomInsetPx).coerceAtLeast(heightPx * 0.75f)
            // Dividing by density gives dp, so each axis is compared with the 430×770 dp design;
            // the smaller ratio wins and is clamped to 0.72–1.20.
            val designScale = minOf(
                widthPx / density / DESIGN_WIDTH_DP,
                safeHeight / density / DESIGN_HEIGHT_DP
            ).coerceIn(0.72f, 1.20f)
            // A calibration profile supplies absolute dp values, so no design scaling applies then.
            val radiusScale = if (calibration != null) 1f else designScale
            // Icons follow the design scale only within 0.90–1.10, a narrower band than the radii.
            val iconScale = if (calibration != null) 1f else designScale.coerceIn(0.90f, 1.10f)
            val effectiveIconSizeDp = calibration?.iconSizeDp ?: iconSizeDp
            // The ring gap comes from the calibration's middle radius minus its hub radius, or
            // else from the requested gap, and is never below MIN_RING_GAP_DP.
            val effectiveGapDp = calibration
                ?.let { (it.middleRadiusDp - it.hubRadiusDp).coerceAtLeast(CalibrationProfile.MIN_RING_GAP_DP) }
                ?: ringGapDp.coerceAtLeast(CalibrationProfile.MIN_RING_GAP_DP)

            // Without calibration the rings are evenly spaced at 70, 70+gap and 70+2×gap dp
            // (70/128/186 at the default gap), then scaled and converted to px.
            val hubRadius = ((calibration?.hubRadiusDp ?: HUB_RADIUS_DP) * radiusScale) * density
            val middleRadius = ((calibration?.middleRadiusDp ?: (effectiveGapDp + HUB_RADIUS_DP)) * radiusScale) * density
            val outerRadius = ((calibration?.outerRadiusDp ?: (effectiveGapDp * 2f + HUB_RADIUS_DP)) * radiusScale) * density
            val desiredIconSizePx = effectiveIconSizeDp * density * iconScale
            // Icons are capped at 72% of the tighter ring spacing. With density 2, scale 1 and 48
            // dp icons, 96 px is desired, the gap is 116 px and the cap of 83.52 px wins.
            val nearestRingGap = minOf(middleRadius - hubRadius, outerRadius - middleRadius)
            val iconSizePx = minOf(desiredIconSizePx, nearestRingGap * MAX_ICON_TO_RING_GAP)
            val arcStartRad = Math.toRadians((calibration?.arcStartDeg ?: ARC_START_DEGREES).toDouble()).toFloat()
            val arcSpanRad = Math.toRadians((calibration?.arcSpanDeg ?: ARC_SPAN_DEGREES).toDouble()).toFloat()

            // The anchor is placed by fractions of the width and the safe height plus any shift,
            // then clamped to 25–98% of the width and 30–100% of the safe height.
            return OrbitGeometry(
                widthPx = widthPx,
                heightPx = heightPx,
                density = density,
                anchorX = (widthPx * ANCHOR_X_FRACTION + anchorShiftX)
                    .coerceIn(widthPx * MIN_ANCHOR_X_FRACTION, widthPx * MAX_ANCHOR_X_FRACTION),
                anchorY = (safeHeight * ANCHOR_Y_FRACTION + anchorShiftY)
                    .coerceIn(safeHeight * MIN_ANCHOR_Y_FRACTION, safeHeight * MAX_ANCHOR_Y_FRACTION),
                hubRadius = hubRadius,
                hubIconRadius = hubRadius,
                middleRadius = middleRadius,
                outerRadius = outerRadius,
                iconSizePx = iconSizePx,
                hubIconSizePx = iconSizePx * HUB_ICON_SIZE_FACTOR,
                arcStartRad = arcStartRad,
                arcSpanRad = arcSpanRad,
                hubSlots = HUB_SLOTS,
                middleSlots = slotsForRadius(middleRadius, iconSizePx, arcSpanRad),
                outerSlots = slotsForRadius(outerRadius, iconSizePx, arcSpanRad)
            )
        }

        // Number of icons that fit along the arc at the given radius, between 1 and 12.
        private fun slotsForRadius(radius: Float, iconSizePx: Float, spanRad: Float): Int {
            // At a zero or negative radius the angle step would be infinite or negative, so a
            // single slot is returned.
            if (radius <= 0f) return 1
            // Pitch is the icon width plus 8%, as an arc length divided by radius.
            val angleStepRad = iconSizePx * PITCH_FACTOR / radius
            // In the example above, the middle radius of 256 px gives a step of 90.2/256 ≈ 0.352
            // rad, so 170° ≈ 2.967 rad fits 8 slots; the outer radius of 372 px fits 12.
            return floor(spanRad / angleStepRad).toInt().coerceIn(1, 12)
        }
    }
}
