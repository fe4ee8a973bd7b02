/*
 * Instance wrapper that converts integer pixel sizes to floats and forwards them to
 * OrbitGeometry.create, leaving ringGapDp at its default.
 */
package com.lantazo.androidorbit.orbit

class OrbitGeometryFactory {
    fun create(
        widthPx: Int,
        heightPx: Int,
        density: Float,
        bottomInsetPx: Int,
        iconSizeDp: Int,
        calibration: CalibrationProfile? = null,
        anchorShiftX: Float = 0f,
        anchorShiftY: Float = 0f
    ): OrbitGeometry = OrbitGeometry.create(
        widthPx = widthPx.toFloat(),
        heightPx = heightPx.toFloat(),
        density = density,
        bottomInsetPx = bottomInsetPx.toFloat(),
        iconSizeDp = iconSizeDp,
        calibration = calibration,
        anchorShiftX = anchorShiftX,
        anchorShiftY = anchorShiftY
    )
}
