package com.lantazo.androidorbit.data

/** A launchable app, uniquely identified by package + activity. */
data class AppEntry(
    val packageName: String,
    val activityName: String,
    val label: String,
) {
    /**
     * Example: package "a.b" with activity "a.b.Main" gives "a.b/a.b.Main".
     */
    val key: String get() = "$packageName/$activityName"
}
