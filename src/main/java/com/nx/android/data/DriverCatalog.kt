package com.nx.android.data

import android.content.Context
import com.nx.android.R
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Catalog of the downloadable driver releases and the one this build ships. */
object DriverCatalog {
    /** The release server; the JVM property `nx.release.base` points it elsewhere (read on each use). */
    private val BASE get() = System.getProperty("nx.release.base", "https://drivers.example") + "/releases/download/v39/"

    /** Every driver release this build knows about. */
    val RELEASES: List<DriverRelease> get() = listOf(
        DriverRelease(
            file = "Turnip_Gen8_V39.zip",
            title = "Turnip Gen8 V39",
            metaName = "Turnip Gen8 V39",
            note = R.string.driver_note_8xx,
            url = BASE + "Turnip_Gen8_V39.zip",
        ),
        DriverRelease(
            file = "Turnip_v27.0.0-R2.zip",
            title = "Turnip 27.0.0-R2",
            metaName = "Turnip 27.0.0-R2",
            note = R.string.driver_note_7xx,
            url = BASE + "Turnip_v27.0.0-R2.zip",
        ),
        DriverRelease(
            file = "Turnip_v27.0.0-R2-Oneui.zip",
            title = "Turnip 27.0.0-R2 (OneUI)",
            metaName = "Turnip 27.0.0-R2-Oneui",
            note = R.string.driver_note_7xx_oneui,
            url = BASE + "Turnip_v27.0.0-R2-Oneui.zip",
        ),
    )

    /** The release this build ships as its default. */
    val SHIPPED: DriverRelease get() = RELEASES.first { it.file == "Turnip_Gen8_V39.zip" }

    /**
     * Download [release] to a temp file, install it via [Drivers.install], then
     * delete the temp file. [onProgress] gets values in 0..1 when the size is known.
     */
    suspend fun download(
        context: Context,
        release: DriverRelease,
        onProgress: (Float) -> Unit,
    ): Result<Driver> = withContext(Dispatchers.IO) {
        val tmp = File(File(context.cacheDir, "driver_download"), release.file + ".part")
        runCatching {
            tmp.parentFile?.mkdirs()
            val conn = URL(release.url).openConnection() as HttpURLConnection
            conn.connectTimeout = 15000
            conn.readTimeout = 60000
            conn.setRequestProperty("User-Agent", "nx2android")
            try {
                if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
                val total = conn.contentLengthLong.takeIf { it > 0 } ?: 0L
                conn.inputStream.use { input ->
                    tmp.outputStream().use { out ->
                        val buf = ByteArray(65536)
                        var done = 0L
                        while (true) {
                            val read = input.read(buf)
                            if (read < 0) break
                            out.write(buf, 0, read)
                            done += read
                            if (total > 0) onProgress((done.toFloat() / total).coerceIn(0f, 1f))
                        }
                    }
                }
            } finally {
                conn.disconnect()
            }
            tmp.inputStream().use { Drivers.install(context, it).getOrThrow() }
        }.also { tmp.delete() }
    }
}
