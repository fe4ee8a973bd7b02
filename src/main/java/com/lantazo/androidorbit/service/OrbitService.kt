package com.lantazo.androidorbit.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.os.IBinder
import android.view.WindowManager
import com.lantazo.androidorbit.R
import com.lantazo.androidorbit.data.OrbitPrefs

/**
 * OVERLAY-trigger host: a foreground service that shows Orbit in application overlay windows
 * (which need the overlay permission) until it is stopped from the app or its notification.
 */
class OrbitService : Service() {

    private var controller: OverlayWindowController? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
        startForeground(NOTIFICATION_ID, buildNotification())
        controller = OverlayWindowController(this, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY).also {
            it.warmUp()
            it.showHandle()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            // Stopping from the notification also turns Orbit off, as the main screen's Stop does.
            OrbitPrefs(this).enabled = false
            stopSelf()
        } else if (intent?.getBooleanExtra(EXTRA_OPEN_ORBIT, false) == true) {
            controller?.openOrbit()
        }
        return START_STICKY
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        controller?.onConfigurationChanged()
    }

    override fun onDestroy() {
        controller?.destroy()
        controller = null
        running = false
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW)
        )
        val stop = PendingIntent.getService(
            this, 0, Intent(this, OrbitService::class.java).setAction(ACTION_STOP), PendingIntent.FLAG_IMMUTABLE
        )
        val icon = Icon.createWithResource(this, R.drawable.ic_orbit_notification)
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_orbit_notification)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(getString(R.string.notification_text))
            .setOngoing(true)
            .addAction(Notification.Action.Builder(icon, getString(R.string.notification_stop), stop).build())
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "orbit"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_STOP = "com.lantazo.androidorbit.action.STOP"
        private const val EXTRA_OPEN_ORBIT = "open_orbit"

        // Set by start() and stop() at once, so the main screen shows the new status right away,
        // and kept for the service's lifetime (a stop from the notification clears it in onDestroy).
        @Volatile
        private var running = false

        fun start(context: Context, openOrbit: Boolean) {
            val intent = Intent(context, OrbitService::class.java).putExtra(EXTRA_OPEN_ORBIT, openOrbit)
            context.startForegroundService(intent)
            running = true
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, OrbitService::class.java))
            running = false
        }

        fun isRunning(): Boolean = running
    }
}
