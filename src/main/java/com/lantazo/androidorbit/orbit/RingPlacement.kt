/*
 * One slot's per-frame position, as RingState.placements resolves it.
 */
package com.lantazo.androidorbit.orbit

/**
 * itemIndex is virtualIndex wrapped by floorMod; virtualIndex stays unbounded.
 */
data class RingPlacement(
    val itemIndex: Int,
    val angleRad: Float,
    val virtualIndex: Int
)
