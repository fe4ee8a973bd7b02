/*
 * Shared Robolectric helpers. installApps registers fake launcher apps in the shadow package
 * manager, and waitFor pumps the main looper until a condition holds. StandInServer is a local
 * HTTP server for the update client. It changes UpdateClient.baseUrl, a process-wide setting, from
 * construction until close, so it must be closed (for example with use) for later tests to see the
 * old address.
 */
package com.lantazo.androidorbit

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import com.lantazo.androidorbit.update.UpdateClient
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress

/** Installs launcher apps (package to label), as a phone has them: an activity "<package>.Main" and an icon each. */
fun installApps(context: Context, vararg apps: Pair<String, String>) {
    val pm = shadowOf(context.packageManager)
    // Each app's index spaces its icon hue 67° from the previous one, modulo 360: 0, 67, 134, 201,
    // and so on.
    apps.forEachIndexed { i, (pkg, label) ->
        pm.installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        val component = ComponentName(pkg, "$pkg.Main")
        // The label is set on the activity as well as the application, so both lookups give the
        // same name.
        pm.addActivityIfNotPresent(component).nonLocalizedLabel = label
        pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        pm.addActivityIcon(component, ColorDrawable(Color.HSVToColor(floatArrayOf(i * 67f % 360f, 0.6f, 0.9f))))
    }
}

/** Runs the main looper until [condition] holds: background loads post their results to it. */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Runs everything posted to the main looper, which is where background loads deliver their
        // results.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // The condition is tested before the deadline, so a condition met on the last pass still
        // passes. After the deadline, check throws IllegalStateException.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        // A short sleep gives background threads time to post their results.
        Thread.sleep(20)
    }
}

/** Serves stubs/update-server's files (by path, changeable per test) on a free port, with UpdateClient pointed at it. */
class StandInServer : AutoCloseable {
    /**
     * Keys are request paths such as "/release.json". The files are read once at construction, and
     * the map is mutable so tests can replace or add bodies.
     */
    val files = File("stubs/update-server").listFiles()!!.associate { "/${it.name}" to it.readBytes() }.toMutableMap()
    /**
     * Initialised before the init block runs, so it holds the address in force before this server.
     */
    private val previousUrl = UpdateClient.baseUrl
    /**
     * Port 0 on the loopback address lets the system pick a free port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = files[exchange.requestURI.path]
            // A missing path answers 404 with length -1, which tells HttpServer to send no body.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }

    init {
        UpdateClient.baseUrl = "http://127.0.0.1:${server.address.port}/"
    }

    override fun close() {
        server.stop(0)
        UpdateClient.baseUrl = previousUrl
    }
}
