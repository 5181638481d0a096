/*
 * Appends log lines through one lazily opened writer. init must run first; until then, line and
 * text do nothing. Errors are swallowed throughout.
 */
package com.nx.android.data

import android.content.Context
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter

// app log: a persisted buffer at <filesDir>/nx2a/log.txt. lines are written
// best-effort (BufferedWriter, flushed per line).
object AppLog {
    private var file: File? = null
    private var writer: BufferedWriter? = null

    fun init(ctx: Context) {
        if (file != null) return
        val f = File(ctx.filesDir, "nx2a/log.txt")
        f.parentFile?.mkdirs()
        file = f
    }

    fun line(s: String) {
        val f = file ?: return
        try {
            // The writer opens in append mode on first use and is reused, so lines from earlier
            // sessions remain until clear.
            val w = writer ?: BufferedWriter(FileWriter(f, true)).also { writer = it }
            w.write(s + "\n")
            w.flush()
        } catch (_: Exception) {
        }
    }

    fun text(maxLines: Int = 400): String {
        val f = file ?: return ""
        if (!f.exists()) return ""
        return try {
            f.readLines().takeLast(maxLines).joinToString("\n")
        } catch (_: Exception) {
            ""
        }
    }

    fun clear() {
        try {
            writer?.close()
        } catch (_: Exception) {
        }
        writer = null
        // The writer is closed before the delete. file stays set, so the next line reopens and
        // recreates it.
        file?.delete()
    }
}
