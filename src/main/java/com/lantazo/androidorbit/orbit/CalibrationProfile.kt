/*
 * Holds the dp radii of the hub, middle and outer rings, the arc's start and span in degrees, and
 * the icon size, with DEFAULT used wherever calibration lacks data.
 */
package com.lantazo.androidorbit.orbit

data class CalibrationProfile(
    val hubRadiusDp: Float,
    val middleRadiusDp: Float,
    val outerRadiusDp: Float,
    val arcStartDeg: Float,
    val arcSpanDeg: Float,
    val iconSizeDp: Int,
) {
    companion object {
        const val MIN_RING_GAP_DP = 34f
        const val MAX_OUTER_RADIUS_DP = 230f

        val DEFAULT = CalibrationProfile(
            hubRadiusDp = 70f,
            middleRadiusDp = 122f,
            outerRadiusDp = 175f,
            arcStartDeg = 130f,
            arcSpanDeg = 170f,
            iconSizeDp = 40,
        )
    }
}
