/*
 * Runs MainActivity's update check against a local StandInServer that serves release.json and a
 * package file. It walks through four answers: up to date, server unreachable, a newer release
 * offered for manual install, and a download handed to the installer once installs are allowed.
 * The server points UpdateClient.baseUrl at itself while open, and use restores it on close.
 */
package com.lantazo.androidorbit

import android.content.Intent
import android.widget.Button
import android.widget.TextView
import com.lantazo.androidorbit.update.UpdateClient
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class MainActivityUpdateTest {
    @Test
    fun `update check shows each answer and installs a newer release`() = StandInServer().use { server ->
        server.files["/release.json"] = """{"versionCode": 9, "versionName": "1.8", "fileName": "o.apk"}""".toByteArray()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val status = activity.findViewById<TextView>(R.id.tvUpdateStatus)
        val button = activity.findViewById<Button>(R.id.btnCheckUpdate)
        fun shows(text: String) = waitFor(10_000) { status.text.toString() == text }

        // The quiet check at start finds nothing newer.
        shows(activity.getString(R.string.update_up_to_date))

        // Server down: the tap shows the connection's error.
        val live = UpdateClient.baseUrl
        // A port taken from a ServerSocket that is closed at once is free, so connecting to it is
        // refused.
        UpdateClient.baseUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        // The expected message comes from a direct fetchRelease against the same dead address, so
        // the test does not depend on the platform's error wording.
        val refused = runCatching { UpdateClient.fetchRelease() }.exceptionOrNull()!!.message
        button.performClick()
        shows(activity.getString(R.string.update_error, refused))
        UpdateClient.baseUrl = live

        // The stand-in's own release (10) is offered; with install permission the next tap installs it.
        server.files["/release.json"] = File("stubs/update-server/release.json").readBytes()
        button.performClick()
        shows(activity.getString(R.string.update_available_manual, "1.9"))
        // Without install permission the release is only offered; with it, the next tap downloads
        // and opens the installer.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        button.performClick()
        shows(activity.getString(R.string.update_ready, "1.9"))
        // The downloaded file in cacheDir/updates must match the served bytes exactly.
        assertArrayEquals(server.files["/orbit-1.9.apk"], File(activity.cacheDir, "updates/orbit-1.9.apk").readBytes())
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The installer receives a content URI under the app's updates authority, not a file path.
        assertEquals("content://com.lantazo.androidorbit.updates", "${installer.data!!.scheme}://${installer.data!!.authority}")
    }
}
