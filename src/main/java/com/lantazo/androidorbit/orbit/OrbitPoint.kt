package com.lantazo.androidorbit.orbit

/** A point on screen, in pixels. */
data class OrbitPoint(val x: Float, val y: Float)
