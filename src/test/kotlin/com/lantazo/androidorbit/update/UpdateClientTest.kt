/*
 * Checks UpdateClient against StandInServer, whose files map holds the bytes served for each path:
 * fetchRelease must reject a release document missing fields, and download must write the whole
 * body, report progress and throw on a 404 without leaving a file.
 */
package com.lantazo.androidorbit.update

import com.lantazo.androidorbit.StandInServer
import org.json.JSONException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class UpdateClientTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun `a release document without its fields throws`() = StandInServer().use { server ->
        server.files["/release.json"] = """{"versionCode": 10}""".toByteArray()
        assertThrows(JSONException::class.java) { UpdateClient.fetchRelease() }
        // Returns Unit so the expression-bodied test stays void for JUnit, instead of returning
        // the caught exception.
        Unit
    }

    @Test
    fun `download reports progress from the content length and throws on an HTTP error`() = StandInServer().use { server ->
        val release = UpdateClient.fetchRelease()
        val body = ByteArray(20_000) { it.toByte() }
        server.files["/${release.fileName}"] = body
        // The updates folder does not exist yet, so download has to create it.
        val target = File(tmp.root, "updates/${release.fileName}")
        val fractions = mutableListOf<Float>()
        UpdateClient.download(release, target) { fractions += it }
        assertArrayEquals(body, target.readBytes())
        // Progress never goes back, ends at exactly 1 and reports at least one partial value
        // first.
        assertEquals(fractions.sorted(), fractions)
        assertTrue(fractions.first() < 1f && fractions.last() == 1f)

        server.files.remove("/${release.fileName}")
        // The file is deleted first so the final check shows that a failed download leaves no
        // file.
        target.delete()
        val error = assertThrows(IOException::class.java) { UpdateClient.download(release, target) {} }
        assertTrue(error.message!!.startsWith("HTTP 404"))
        assertFalse(target.exists())
    }
}
