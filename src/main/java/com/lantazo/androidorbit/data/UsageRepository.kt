/*
 * Ranks packages by adding launches counted in OrbitPrefs to foreground time from
 * UsageStatsManager, giving one Long score per package name. scores first credits each launch with
 * a fixed number of milliseconds, then checks usage access. Only when access is granted does it
 * add foreground time over the chosen window; otherwise the result reflects launch counts alone.
 */
package com.lantazo.androidorbit.data

import android.app.AppOpsManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build
import android.os.Process

class UsageRepository(private val context: Context, private val prefs: OrbitPrefs) {
    fun hasUsageAccess(): Boolean {
        val appOps = context.getSystemService(AppOpsManager::class.java) ?: return false
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q, unsafeCheckOpNoThrow replaces the deprecated checkOpNoThrow, and
            // both return a mode without throwing.
            appOps.unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(),
                context.packageName
            )
        } else {
            @Suppress("DEPRECATION")
            appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(),
                context.packageName
            )
        }
        // Any mode other than MODE_ALLOWED, including MODE_DEFAULT, returns false.
        return mode == AppOpsManager.MODE_ALLOWED
    }

    fun scores(usageDays: Int = prefs.usageDays): Map<String, Long> {
        val scores = HashMap<String, Long>()
        prefs.allLaunchCounts().forEach { (packageName, count) ->
            scores[packageName] = scores.getOrDefault(packageName, 0L) + count.toLong() * LAUNCH_WEIGHT_MS
        }
        if (!hasUsageAccess()) return scores

        val manager = context.getSystemService(UsageStatsManager::class.java) ?: return scores
        val end = System.currentTimeMillis()
        // The window ends now and starts at least one whole day earlier, so 30 days reaches back
        // 2592000000 ms.
        val start = end - usageDays.coerceAtLeast(1).toLong() * DAY_MS
        // A failed query is treated as having no stats rather than as an error.
        val stats = runCatching {
            manager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, start, end)
        }.getOrNull().orEmpty()
        stats.forEach { usage ->
            if (usage.totalTimeInForeground > 0L) {
                // Scores are summed per package, because daily buckets can return several rows for
                // the same package.
                scores[usage.packageName] = scores.getOrDefault(usage.packageName, 0L) + usage.totalTimeInForeground
            }
        }
        return scores
    }

    private companion object {
        const val DAY_MS = 24L * 60L * 60L * 1000L
        const val LAUNCH_WEIGHT_MS = 2L * 60L * 1000L
    }
}
