/*
 * Stores the app's settings in one private SharedPreferences file and exposes each as a typed
 * property whose getter and setter read or write the file directly, with no separate cache in this
 * class. Most numeric settings are clamped on both read and write, so a value that reaches the
 * file out of range is still brought into range when read. Composite values are flattened: folders
 * go through OrbitFolder's encoder, calibration is a flag plus separate keys, ring overrides are a
 * JSON object, and launch counts and ring offsets use one key per package or index under a shared
 * prefix. Callers can watch for changes through the listener methods.
 */
package com.lantazo.androidorbit.data

import android.content.Context
import android.content.SharedPreferences
import com.lantazo.androidorbit.orbit.CalibrationProfile
import org.json.JSONObject

class OrbitPrefs(context: Context) {
    /**
     * Uses the application context so that holding this object does not keep an Activity alive,
     * and MODE_PRIVATE limits the file to this app.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Stored as the enum name. A missing key falls back to OVERLAY's name, and a stored name that
     * matches no constant makes valueOf throw, which runCatching turns into OVERLAY.
     */
    var triggerMode: TriggerMode
        get() = runCatching { TriggerMode.valueOf(prefs.getString(KEY_TRIGGER_MODE, TriggerMode.OVERLAY.name)!!) }
            .getOrDefault(TriggerMode.OVERLAY)
        set(value) = prefs.edit().putString(KEY_TRIGGER_MODE, value.name).apply()

    var enabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, false)
        set(value) = prefs.edit().putBoolean(KEY_ENABLED, value).apply()

    /**
     * Clamped on read as well as write, so a stored 80 reads back as 64 and a stored 10 reads back
     * as 32.
     */
    var iconSizeDp: Int
        get() = prefs.getInt(KEY_ICON_SIZE, DEFAULT_ICON_SIZE).coerceIn(MIN_ICON_SIZE, MAX_ICON_SIZE)
        set(value) = prefs.edit().putInt(KEY_ICON_SIZE, value.coerceIn(MIN_ICON_SIZE, MAX_ICON_SIZE)).apply()

    var ringGapDp: Int
        get() = prefs.getInt(KEY_RING_GAP, DEFAULT_RING_GAP).coerceIn(MIN_RING_GAP, MAX_RING_GAP)
        set(value) = prefs.edit().putInt(KEY_RING_GAP, value.coerceIn(MIN_RING_GAP, MAX_RING_GAP)).apply()

    /**
     * The whole list is rewritten on each set, so changing one folder means reading the list,
     * editing it and assigning it back.
     */
    var folders: List<OrbitFolder>
        get() = OrbitFolder.decode(prefs.getString(KEY_FOLDERS, null))
        set(value) = prefs.edit().putString(KEY_FOLDERS, OrbitFolder.encode(value)).apply()

    /**
     * Range is 0.6 to 2.0 with a default of 1, so assigning 3.0 stores 2.0.
     */
    var sensitivity: Float
        get() = prefs.getFloat(KEY_SENSITIVITY, 1f).coerceIn(MIN_SENSITIVITY, MAX_SENSITIVITY)
        set(value) = prefs.edit().putFloat(KEY_SENSITIVITY, value.coerceIn(MIN_SENSITIVITY, MAX_SENSITIVITY)).apply()

    var showHandle: Boolean
        get() = prefs.getBoolean(KEY_SHOW_HANDLE, true)
        set(value) = prefs.edit().putBoolean(KEY_SHOW_HANDLE, value).apply()

    /**
     * Default is 6, kept within 3..8 on both paths.
     */
    var hubCapacity: Int
        get() = prefs.getInt(KEY_HUB_CAPACITY, DEFAULT_HUB_CAPACITY).coerceIn(3, 8)
        set(value) = prefs.edit().putInt(KEY_HUB_CAPACITY, value.coerceIn(3, 8)).apply()

    /**
     * The range starts at 0, so the middle ring is allowed to hold no items.
     */
    var middleCapacity: Int
        get() = prefs.getInt(KEY_MIDDLE_CAPACITY, DEFAULT_MIDDLE_CAPACITY).coerceIn(0, 30)
        set(value) = prefs.edit().putInt(KEY_MIDDLE_CAPACITY, value.coerceIn(0, 30)).apply()

    /**
     * Serves as the default window in UsageRepository.scores, kept within 1..90 days.
     */
    var usageDays: Int
        get() = prefs.getInt(KEY_USAGE_DAYS, DEFAULT_USAGE_DAYS).coerceIn(1, 90)
        set(value) = prefs.edit().putInt(KEY_USAGE_DAYS, value.coerceIn(1, 90)).apply()

    var outerAllApps: Boolean
        get() = prefs.getBoolean(KEY_OUTER_ALL, true)
        set(value) = prefs.edit().putBoolean(KEY_OUTER_ALL, value).apply()

    /**
     * Returns null until a profile has been saved. After that, any missing field falls back to
     * CalibrationProfile.DEFAULT, and a missing icon size falls back to the current iconSizeDp.
     */
    var calibration: CalibrationProfile?
        get() {
            if (!prefs.getBoolean(KEY_CALIBRATED, false)) return null
            return CalibrationProfile(
                hubRadiusDp = prefs.getFloat(KEY_CAL_HUB, CalibrationProfile.DEFAULT.hubRadiusDp),
                middleRadiusDp = prefs.getFloat(KEY_CAL_MIDDLE, CalibrationProfile.DEFAULT.middleRadiusDp),
                outerRadiusDp = prefs.getFloat(KEY_CAL_OUTER, CalibrationProfile.DEFAULT.outerRadiusDp),
                arcStartDeg = prefs.getFloat(KEY_CAL_ARC_START, CalibrationProfile.DEFAULT.arcStartDeg),
                arcSpanDeg = prefs.getFloat(KEY_CAL_ARC_SPAN, CalibrationProfile.DEFAULT.arcSpanDeg),
                iconSizeDp = prefs.getInt(KEY_CAL_ICON, iconSizeDp)
            )
        }
        set(value) {
            val editor = prefs.edit()
            // Clearing only sets the flag to false. The old field values stay in the file but are
            // ignored, because the getter checks the flag first.
            if (value == null) {
                editor.putBoolean(KEY_CALIBRATED, false)
            } else {
                editor.putBoolean(KEY_CALIBRATED, true)
                    .putFloat(KEY_CAL_HUB, value.hubRadiusDp)
                    .putFloat(KEY_CAL_MIDDLE, value.middleRadiusDp)
                    .putFloat(KEY_CAL_OUTER, value.outerRadiusDp)
                    .putFloat(KEY_CAL_ARC_START, value.arcStartDeg)
                    .putFloat(KEY_CAL_ARC_SPAN, value.arcSpanDeg)
                    .putInt(KEY_CAL_ICON, value.iconSizeDp)
            }
            // The flag and all fields go through one editor, so they are committed together.
            editor.apply()
        }

    /**
     * One key per ring index, so index 1 is stored under ring_offset_1. Unset rings read as 0, and
     * values are not clamped.
     */
    fun ringOffset(ringIndex: Int): Float = prefs.getFloat(KEY_RING_OFFSET + ringIndex, 0f)
    fun setRingOffset(ringIndex: Int, value: Float) =
        prefs.edit().putFloat(KEY_RING_OFFSET + ringIndex, value).apply()

    // Per-key ring placement overrides; only ring indexes 0..2 are kept.
    var ringOverrides: Map<String, Int>
        get() = runCatching {
            // A missing key gives an empty map, and malformed JSON throws, which runCatching also
            // turns into an empty map.
            val raw = prefs.getString(KEY_RING_OVERRIDES, null) ?: return emptyMap()
            val json = JSONObject(raw)
            // Values that optInt cannot read as an int become -1. These are dropped along with any
            // index outside 0..2, so {"a":1,"b":5} reads as {a=1}.
            json.keys().asSequence().associateWith { json.optInt(it, -1) }
                .filterValues { it in 0..2 }
        }.getOrDefault(emptyMap())
        set(value) {
            // The setter writes whatever it is given; out-of-range indexes are filtered out only
            // on the next read.
            val json = JSONObject()
            value.forEach { (pkg, ring) -> json.put(pkg, ring) }
            prefs.edit().putString(KEY_RING_OVERRIDES, json.toString()).apply()
        }

    fun setRingOverride(key: String, ringIndex: Int) {
        // Reads the whole map, adds the entry and writes it back. An existing entry for the key is
        // replaced, and the index is clamped, so 5 is stored as 2.
        ringOverrides = ringOverrides + (key to ringIndex.coerceIn(0, 2))
    }

    /**
     * Removes the key entirely, so the getter then returns an empty map.
     */
    fun clearRingOverrides() = prefs.edit().remove(KEY_RING_OVERRIDES).apply()

    /**
     * Both axes are clamped to plus or minus ANCHOR_SHIFT_LIMIT_DP on read and write, so 300 reads
     * as 260.
     */
    var anchorShiftXDp: Float
        get() = prefs.getFloat(KEY_ANCHOR_X, 0f).coerceIn(-ANCHOR_SHIFT_LIMIT_DP, ANCHOR_SHIFT_LIMIT_DP)
        set(value) = prefs.edit().putFloat(KEY_ANCHOR_X, value.coerceIn(-ANCHOR_SHIFT_LIMIT_DP, ANCHOR_SHIFT_LIMIT_DP)).apply()
    var anchorShiftYDp: Float
        get() = prefs.getFloat(KEY_ANCHOR_Y, 0f).coerceIn(-ANCHOR_SHIFT_LIMIT_DP, ANCHOR_SHIFT_LIMIT_DP)
        set(value) = prefs.edit().putFloat(KEY_ANCHOR_Y, value.coerceIn(-ANCHOR_SHIFT_LIMIT_DP, ANCHOR_SHIFT_LIMIT_DP)).apply()

    /**
     * Each package's count is its own Int key under the launch_count_ prefix, which
     * allLaunchCounts and resetLaunchCounts locate by prefix.
     */
    fun launchCount(packageName: String): Int = prefs.getInt(KEY_LAUNCH_PREFIX + packageName, 0)
    /**
     * Reads the current count before writing, so a package's first launch stores 1.
     */
    fun recordLaunch(packageName: String) {
        prefs.edit().putInt(KEY_LAUNCH_PREFIX + packageName, launchCount(packageName) + 1).apply()
    }

    /**
     * Scans every stored entry and strips the prefix, so launch_count_pkg=3 becomes pkg=3. Non-Int
     * values under the prefix are skipped.
     */
    fun allLaunchCounts(): Map<String, Int> = HashMap<String, Int>().apply {
        prefs.all.forEach { (key, value) ->
            if (key.startsWith(KEY_LAUNCH_PREFIX) && value is Int) put(key.removePrefix(KEY_LAUNCH_PREFIX), value)
        }
    }

    fun resetLaunchCounts() {
        val editor = prefs.edit()
        // Key names are gathered first and then removed through a single editor, leaving all other
        // settings untouched.
        prefs.all.keys.filter { it.startsWith(KEY_LAUNCH_PREFIX) }.forEach { editor.remove(it) }
        editor.apply()
    }

    /**
     * SharedPreferences holds registered listeners only weakly, so the caller must keep its own
     * reference. The listener receives raw key names, which can be matched against the public
     * KEY_NAME constants.
     */
    fun registerListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        prefs.registerOnSharedPreferenceChangeListener(listener)

    fun unregisterListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) =
        prefs.unregisterOnSharedPreferenceChangeListener(listener)

    companion object {
        private const val PREFS_NAME = "android_orbit"
        private const val KEY_TRIGGER_MODE = "trigger_mode"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_ICON_SIZE = "icon_size_dp"
        private const val KEY_RING_GAP = "ring_gap_dp"
        private const val KEY_FOLDERS = "folders"
        private const val KEY_SENSITIVITY = "sensitivity"
        private const val KEY_SHOW_HANDLE = "show_handle"
        private const val KEY_HUB_CAPACITY = "hub_capacity"
        private const val KEY_MIDDLE_CAPACITY = "middle_capacity"
        private const val KEY_USAGE_DAYS = "usage_days"
        private const val KEY_OUTER_ALL = "outer_all_apps"
        private const val KEY_CALIBRATED = "calibrated"
        private const val KEY_CAL_HUB = "calibration_hub_radius"
        private const val KEY_CAL_MIDDLE = "calibration_middle_radius"
        private const val KEY_CAL_OUTER = "calibration_outer_radius"
        private const val KEY_CAL_ARC_START = "calibration_arc_start"
        private const val KEY_CAL_ARC_SPAN = "calibration_arc_span"
        private const val KEY_CAL_ICON = "calibration_icon_size"
        private const val KEY_RING_OFFSET = "ring_offset_"
        private const val KEY_LAUNCH_PREFIX = "launch_count_"
        private const val KEY_RING_OVERRIDES = "ring_overrides"
        private const val KEY_ANCHOR_X = "anchor_shift_x"
        private const val KEY_ANCHOR_Y = "anchor_shift_y"
        // Public so other code can use the same bound that the anchor properties clamp to.
        const val ANCHOR_SHIFT_LIMIT_DP = 260f

        // The icon, ring gap and sensitivity bounds are public so other code can use the same
        // ranges the properties enforce.
        const val MIN_ICON_SIZE = 32
        const val MAX_ICON_SIZE = 64
        const val DEFAULT_ICON_SIZE = 46
        const val MIN_RING_GAP = 44
        const val MAX_RING_GAP = 84
        const val DEFAULT_RING_GAP = 58
        const val MIN_SENSITIVITY = 0.6f
        const val MAX_SENSITIVITY = 2.0f
        private const val DEFAULT_HUB_CAPACITY = 6
        private const val DEFAULT_MIDDLE_CAPACITY = 8
        private const val DEFAULT_USAGE_DAYS = 30

        // Public preference key names.
        const val KEY_NAME_TRIGGER_MODE = KEY_TRIGGER_MODE
        const val KEY_NAME_ENABLED = KEY_ENABLED
        const val KEY_NAME_ICON_SIZE = KEY_ICON_SIZE
        const val KEY_NAME_RING_GAP = KEY_RING_GAP
        const val KEY_NAME_FOLDERS = KEY_FOLDERS
        const val KEY_NAME_OUTER_ALL = KEY_OUTER_ALL
        const val KEY_NAME_CALIBRATED = KEY_CALIBRATED
    }
}
