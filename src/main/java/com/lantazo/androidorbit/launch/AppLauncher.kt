/*
 * Starts an app's launcher activity for an AppEntry. It first tries the LauncherApps system
 * service for the current user, then falls back to a plain MAIN/LAUNCHER intent if that service is
 * missing or throws. The result is true once either path starts without throwing.
 */
package com.lantazo.androidorbit.launch

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherApps
import android.os.Process
import android.util.Log
import com.lantazo.androidorbit.data.AppEntry

object AppLauncher {
    fun launch(context: Context, entry: AppEntry): Boolean {
        val component = ComponentName(entry.packageName, entry.activityName)

        val launcherApps = context.getSystemService(LauncherApps::class.java)
        if (launcherApps != null) {
            try {
                // A failure here is only logged, so control falls through to the intent path
                // below.
                launcherApps.startMainActivity(component, Process.myUserHandle(), null, null)
                return true
            } catch (t: Throwable) {
                Log.w("OrbitLauncher", "LauncherApps launch failed for ${entry.key}", t)
            }
        }

        return try {
            val intent = Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
                this.component = component
                // NEW_TASK lets a context that is not an Activity start the activity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            }
            context.startActivity(intent)
            true
        } catch (t: Throwable) {
            Log.w("OrbitLauncher", "startActivity launch failed for ${entry.key}", t)
            false
        }
    }
}
