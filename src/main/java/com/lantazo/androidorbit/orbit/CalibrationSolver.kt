/*
 * Turns thumb samples grouped by ring into a CalibrationProfile. Each ring radius is the median of
 * its samples' radii, the arc is fitted from every sample's angle, and the icon size comes from
 * the narrower ring gap. Radii are then pushed outward so rings stay a safety gap apart, with the
 * outer ring capped at MAX_OUTER_RADIUS_DP. Missing rings or too few angles fall back to the given
 * profile.
 */
package com.lantazo.androidorbit.orbit

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

object CalibrationSolver {
    private const val MIN_SAMPLES_FOR_ARC = 12
    private const val MIN_HALF_SPAN_RAD = 0.9f
    private const val MIN_ARC_SPAN_DEG = 140f
    private const val MAX_ARC_SPAN_DEG = 230f
    private const val COVERAGE_PERCENTILE = 0.95f
    private const val ICON_TO_GAP_RATIO = 0.78f

    fun solve(
        samplesPerRing: List<List<ThumbSample>>,
        fallback: CalibrationProfile = CalibrationProfile.DEFAULT,
        minIconSizeDp: Int = 28,
        maxIconSizeDp: Int = 52,
    ): CalibrationProfile {
        // Rings 0..2 are hub, middle and outer; a ring without samples keeps its fallback radius.
        val radii = (0 until 3).map { ring ->
            val ringSamples = samplesPerRing.getOrElse(ring) { emptyList() }.map { it.radiusDp }
            ringSamples.median() ?: when (ring) {
                0 -> fallback.hubRadiusDp
                1 -> fallback.middleRadiusDp
                else -> fallback.outerRadiusDp
            }
        }

        val angles = samplesPerRing.flatten().map { it.angleRad }
        // Fewer than 12 angles across all rings keeps the fallback arc instead of fitting one.
        val (arcStart, arcSpan) = if (angles.size < MIN_SAMPLES_FOR_ARC) {
            fallback.arcStartDeg to fallback.arcSpanDeg
        } else {
            solveArc(angles)
        }

        val hubSpacing = (radii[1] - radii[0]).coerceAtLeast(0f)
        val middleSpacing = (radii[2] - radii[1]).coerceAtLeast(0f)
        val minRingSpacing = min(hubSpacing, middleSpacing)

        // For example, radii 70, 122 and 175 give gaps 52 and 53, so 52 * 0.78 = 40.56 truncates
        // to 40, which is then capped by the fallback icon size.
        val fromRadius = if (minRingSpacing > 0f) {
            min(fallback.iconSizeDp, (minRingSpacing * ICON_TO_GAP_RATIO).toInt())
        } else {
            fallback.iconSizeDp
        }
        val iconSize = fromRadius.coerceIn(minIconSizeDp, maxIconSizeDp)

        val roomForCollisionSafety = max(CalibrationProfile.MIN_RING_GAP_DP, iconSize * 1.15f)

        // With icon 40, room is max(34, 46) = 46, the hub is max(70, 42) = 70, the middle is
        // max(122, 116) = 122 and the outer is max(175, 168) = 175.
        val hubRadius = max(radii[0], iconSize * 1.05f)
        val middleRadius = max(radii[1], hubRadius + roomForCollisionSafety)
        var outerRadius = max(radii[2], middleRadius + roomForCollisionSafety)
        // The cap is applied last, so it can leave the outer ring nearer the middle ring than the
        // safety gap.
        outerRadius = outerRadius.coerceAtMost(CalibrationProfile.MAX_OUTER_RADIUS_DP)

        return CalibrationProfile(
            hubRadiusDp = hubRadius,
            middleRadiusDp = middleRadius,
            outerRadiusDp = outerRadius,
            arcStartDeg = arcStart,
            arcSpanDeg = arcSpan,
            iconSizeDp = iconSize,
        )
    }

    private fun solveArc(angles: List<Float>): Pair<Float, Float> {
        var sinSum = 0.0
        var cosSum = 0.0
        for (angle in angles) {
            sinSum += sin(angle.toDouble())
        }
        for (angle in angles) {
            cosSum += cos(angle.toDouble())
        }

        // Summing unit vectors gives a circular mean; when they cancel out there is no direction,
        // so the default arc is used.
        if (abs(sinSum) < 1e-6 && abs(cosSum) < 1e-6) {
            return CalibrationProfile.DEFAULT.arcStartDeg to CalibrationProfile.DEFAULT.arcSpanDeg
        }

        val centerRad = atan2(sinSum, cosSum).toFloat()
        val deltas = angles
            .map { angleDistance(it, centerRad) }
            .sorted()

        // With 20 samples the index is (19 * 0.95).toInt() = 18, so the 19th smallest distance
        // from the center sets the half span and the farthest sample is ignored.
        val coverageIndex = ((deltas.size - 1) * COVERAGE_PERCENTILE).toInt()
        val halfSpanRad = deltas[coverageIndex].coerceAtLeast(MIN_HALF_SPAN_RAD)
        // The 0.9 rad floor alone gives about 103 degrees, which the clamp lifts to 140.
        val spanDeg = Math.toDegrees((2f * halfSpanRad).toDouble()).toFloat()
            .coerceIn(MIN_ARC_SPAN_DEG, MAX_ARC_SPAN_DEG)

        val startRad = centerRad - spanDeg.toFloatRad() / 2f
        val startDeg = normalizeDegrees(Math.toDegrees(startRad.toDouble()).toFloat())
        return startDeg to spanDeg
    }

    private fun angleDistance(a: Float, b: Float): Float {
        var d = a - b
        // Wraps the difference into [-π, π] so angles on either side of the ±π seam are measured
        // the short way round.
        while (d > PI) d -= 2f * PI.toFloat()
        while (d < -PI) d += 2f * PI.toFloat()
        return abs(d)
    }

    private fun Float.toFloatRad(): Float = Math.toRadians(this.toDouble()).toFloat()

    /**
     * Maps to [-180, 180): -200 becomes 160 and 190 becomes -170.
     */
    private fun normalizeDegrees(value: Float): Float {
        var out = value % 360f
        if (out < -180f) out += 360f
        if (out >= 180f) out -= 360f
        return out
    }

    private fun List<Float>.median(): Float? {
        if (isEmpty()) return null
        val sorted = sorted()
        val mid = sorted.size / 2
        return if (sorted.size % 2 == 0) {
            (sorted[mid - 1] + sorted[mid]) / 2f
        } else {
            sorted[mid]
        }
    }
}
