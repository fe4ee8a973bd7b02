/*
 * Immutable radius and angle pair with field-wise equality and copying.
 */
package com.lantazo.androidorbit.orbit

data class ThumbSample(
    val radiusDp: Float,
    val angleRad: Float
)
