/*
 * Selects how the orbit is triggered; OrbitPrefs saves it by name.
 */
package com.lantazo.androidorbit.data

enum class TriggerMode { OVERLAY, ACCESSIBILITY }
