package com.nx.android.data

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Handler

import com.nx.android.domain.Ported
import com.nx.android.game.GameActivity

import java.io.File
import java.io.IOException

/**
 * Launches one installed game: syncs its host (and driver blobs) into a per-title scratch dir,
 * then starts [GameActivity], stopping any running `:play` process first.
 */
object Player {
    const val PROCESS_SUFFIX = ":play"

    /** The per-title scratch dir the host and driver blobs land in. */
    fun hostDir(context: Context, titleId: String): File = File(context.filesDir, "hosts/${titleId.lowercase()}")

    /** Whether some game's `:play` process is running. */
    fun playProcessAlive(context: Context): Boolean {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list counts as no game running.
        return am.runningAppProcesses?.any { it.processName.endsWith(PROCESS_SUFFIX) } == true
    }

    /**
     * Sync [port]'s host (and driver blobs) into a per-title scratch dir—skipping files whose
     * size already matches, off the main thread—then launch it via `GameActivity.pack`/`host`/
     * `title_id`/`name` extras, stopping any other game's `:play` process first. [onReady] runs on
     * the main thread with whether the sync succeeded (false ⇒ the host was missing or the copy
     * failed, so nothing launched).
     */
    fun run(activity: Activity, port: Ported, name: String, onReady: (launched: Boolean) -> Unit) {
        if (playProcessAlive(activity)) {
            GameActivity.stop(activity)
            // Give the old `:play` process up to 3 s to go away.
            val deadline = System.currentTimeMillis() + 3_000
            // Polls every 100 ms. After the deadline it continues whether or not the old process
            // has exited.
            while (playProcessAlive(activity) && System.currentTimeMillis() < deadline) {
                Thread.sleep(100)
            }
        }
        Thread {
            val ok = try {
                val dst = hostDir(activity, port.titleId)
                dst.mkdirs()
                // The host keeps its own file name, and the intent below rebuilds that same path
                // from hostDir.
                copy(port.host, File(dst, port.host.name))
                // A missing drivers dir lists as null and is skipped. Subdirectories are not
                // copied.
                File(port.pack, "drivers").listFiles()?.forEach { src ->
                    if (src.isFile) copy(src, File(dst, src.name))
                }
                true
            } catch (_: Exception) {
                false
            }
            // Launch and callback run on the main thread, and onReady runs for both outcomes.
            Handler(activity.mainLooper).post {
                if (ok) {
                    val gi = Intent(activity, GameActivity::class.java)
                        .putExtra(GameActivity.EXTRA_PACK, port.pack.absolutePath)
                        .putExtra(GameActivity.EXTRA_HOST, File(hostDir(activity, port.titleId), port.host.name).absolutePath)
                        .putExtra(GameActivity.EXTRA_TITLE_ID, port.titleId)
                        .putExtra(GameActivity.EXTRA_NAME, name)
                    activity.startActivity(gi)
                }
                onReady(ok)
            }
        }.start()
    }

    @Throws(IOException::class)
    private fun copy(src: File, dst: File) {
        // Equal size counts as up to date. A missing src is never up to date, so its copy throws.
        if (src.isFile && dst.isFile && src.length() == dst.length()) return
        dst.parentFile?.mkdirs()
        // Writing to `.part` and then renaming means dst is only ever replaced by a complete copy.
        // A second failed rename throws.
        val tmp = File(dst.parentFile, dst.name + ".part")
        src.inputStream().use { ins -> tmp.outputStream().use { out -> ins.copyTo(out) } }
        if (!tmp.renameTo(dst)) {
            dst.delete()
            if (!tmp.renameTo(dst)) throw IOException("cannot put ${dst.name} in place")
        }
    }
}
