package com.nx.android.data

import com.nx.android.domain.UpdateVersion
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object UpdateChecker {
    private const val UA = "nx2android"
    // Upper limit for a downloaded body.
    private const val MAX_BODY = 4 * 1024 * 1024
    // The release server; the JVM property `nx.release.base` points it elsewhere (read on each use).
    private val BASE get() = System.getProperty("nx.release.base", "https://updates.example/app")

    suspend fun latestTag(): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            // HEAD first, GET if HEAD got no answer: the URL the request ended on
            // after redirects carries the tag.
            val location = head("$BASE/releases/latest")
                ?: get("$BASE/releases/latest")
                    ?: throw IOException("no answer")
            UpdateVersion.tagFromUrl(location) ?: throw IOException("no tag in $location")
        }
    }

    // An IOException becomes null so that the caller can fall back to GET.
    private fun head(url: String): String? = try {
        request(url, "HEAD")
    } catch (e: IOException) {
        null
    }

    private fun get(url: String): String? = try {
        request(url, "GET")
    } catch (e: IOException) {
        null
    }

    // The release Atom feed, read up to MAX_BODY bytes.
    suspend fun releaseFeed(): Result<String> =
        withContext(Dispatchers.IO) { runCatching { body("$BASE/releases.atom") ?: throw IOException("no answer") } }

    private fun body(url: String): String? = try {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("User-Agent", UA)
        }
        try {
            if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
            conn.inputStream.readCapped(MAX_BODY).toString(Charsets.UTF_8)
        } finally {
            conn.disconnect()
        }
    } catch (e: IOException) {
        null
    }

    private fun InputStream.readCapped(max: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16 * 1024)
        var total = 0
        while (true) {
            val n = read(buf)
            if (n <= 0) break
            total += n
            if (total > max) throw IOException("the answer is larger than $max bytes")
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    /** The URL the request ended on after redirects. Throws IOException on an
     *  answer other than 200 and on a connect or read error. */
    private fun request(url: String, method: String): String? {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("User-Agent", UA)
        }
        try {
            if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
            return conn.url?.toString()
        } finally {
            conn.disconnect()
        }
    }
}
