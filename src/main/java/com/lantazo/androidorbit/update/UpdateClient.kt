package com.lantazo.androidorbit.update

import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Talks to the release server: a folder served over HTTP holding `release.json`
 * ({"versionCode", "versionName", "fileName"}) and the package file it names.
 * MainActivity calls it from its background executor, so everything here blocks.
 */
object UpdateClient {

    /**
     * The release server's folder address, ending in "/": the one setting runs and tests point
     * elsewhere. The default matches `python3 -m http.server 8000 -d stubs/update-server`.
     */
    @Volatile
    var baseUrl = "http://localhost:8000/"

    /** Reads the latest release; an HTTP error or a malformed document throws with its reason. */
    fun fetchRelease(): RemoteRelease {
        val base = baseUrl
        val json = JSONObject(get(base + "release.json") { it.inputStream.bufferedReader().readText() })
        val fileName = json.getString("fileName")
        return RemoteRelease(json.getInt("versionCode"), json.getString("versionName"), fileName, base + fileName)
    }

    /** Streams [release]'s package into [target], reporting the fraction done when the length is known. */
    fun download(release: RemoteRelease, target: File, onProgress: (Float) -> Unit) {
        get(release.url) { connection ->
            val total = connection.contentLengthLong
            target.parentFile?.mkdirs()
            connection.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var done = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        if (total > 0) onProgress(done.toFloat() / total)
                    }
                }
            }
        }
    }

    /** Requests [address] and hands a 200 answer to [read]; any other status throws. */
    private fun <T> get(address: String, read: (HttpURLConnection) -> T): T {
        val connection = URL(address).openConnection() as HttpURLConnection
        connection.connectTimeout = 5_000
        connection.readTimeout = 15_000
        try {
            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK) throw IOException("HTTP $code for $address")
            return read(connection)
        } finally {
            connection.disconnect()
        }
    }
}
