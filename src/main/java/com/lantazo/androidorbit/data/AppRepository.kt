package com.lantazo.androidorbit.data

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.Executors

/** Lists the launchable apps and loads their icons as bitmaps of one size. */
class AppRepository(context: Context) {
    private val packageManager = context.applicationContext.packageManager
    private val iconExecutor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Every activity that a home screen would show: ACTION_MAIN with CATEGORY_LAUNCHER. Blocking. */
    fun loadApps(): List<AppEntry> {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        return packageManager.queryIntentActivities(launcher, 0).map { info ->
            val activity = info.activityInfo
            AppEntry(activity.packageName, activity.name, info.loadLabel(packageManager).toString())
        }
    }

    /**
     * Draws each entry's activity icon into an iconPx × iconPx bitmap off the main thread and hands
     * it to [onIcon] on the main thread. An icon that fails to load is skipped.
     */
    fun preloadIcons(entries: List<AppEntry>, iconPx: Int, onIcon: (AppEntry, Bitmap) -> Unit) {
        iconExecutor.execute {
            for (entry in entries) {
                if (Thread.currentThread().isInterrupted) return@execute
                val bitmap = runCatching {
                    val drawable = packageManager.getActivityIcon(ComponentName(entry.packageName, entry.activityName))
                    Bitmap.createBitmap(iconPx, iconPx, Bitmap.Config.ARGB_8888).also {
                        drawable.setBounds(0, 0, iconPx, iconPx)
                        drawable.draw(Canvas(it))
                    }
                }.onFailure { Log.w("OrbitApps", "No icon for ${entry.key}", it) }.getOrNull() ?: continue
                mainHandler.post { onIcon(entry, bitmap) }
            }
        }
    }

    /** Stops the icon work; queued loads are dropped. */
    fun close() {
        iconExecutor.shutdownNow()
    }
}
