/*
 * Copies game data embedded in the APK into app storage, then launches it or resumes a running
 * play process. open builds a status-and-button screen, and each launch runs prepare on a worker
 * thread before handing the result back to the UI thread. prepare extracts into a staging folder,
 * validates the pack there, and then swaps the staging folder in for the installed folder. An
 * install marker holding the package's last-update time lets later launches skip extraction until
 * the app is updated.
 */
package com.nx.android

import android.app.Activity
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.nx.android.data.AppLog
import com.nx.android.data.Player
import com.nx.android.domain.FolderScanner
import com.nx.android.domain.Ported
import com.nx.android.game.GameActivity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipFile

object BundledGame {
    /**
     * Only APK entries under this path are extracted, and the prefix is stripped to form each
     * file's path inside the game folder.
     */
    private const val PREFIX = "assets/zlport-game/"
    // Placeholder in env.txt; extraction substitutes the real data-dir path.
    private const val ROOT_MARKER = "@ZLPORT_PACK@/"

    /** Builds the launch screen for the embedded game. */
    fun open(activity: Activity, autoPlay: Boolean) {
        AppLog.init(activity)
        val status = TextView(activity)
        val play = Button(activity).apply { text = "Play" }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(status)
            addView(play)
        }
        TerminatorMenu.decorate(activity, content, status, play)

        fun openLaunch() {
            play.isEnabled = false
            status.text = "Preparing game data…"
            // Extraction and driver setup run off the UI thread; the result is posted back and
            // dropped if the activity is finishing or destroyed by then.
            Thread {
                val result = runCatching {
                    val game = prepare(activity)
                    TerminatorMenu.applyDriver(
                        activity, game.pack)
                    game
                }
                activity.runOnUiThread {
                    if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                    result.onSuccess { game ->
                        status.text = game.name
                        // A live play process is resumed instead of starting
                        // a new run; a run that never started re-enables the
                        // button and leaves the error visible.
                        if (Player.playProcessAlive(activity)) {
                            GameActivity.resume(activity)
                            play.isEnabled = true
                        } else {
                            Player.run(activity, game, game.name) { ok ->
                                if (!ok) status.text = "Could not load the game runtime."
                                play.isEnabled = true
                            }
                        }
                    }
                    result.onFailure { error ->
                        status.text = "Could not prepare game data: ${error.message}"
                        play.isEnabled = true
                    }
                }
            }.start()
        }

        play.setOnClickListener { openLaunch() }
        // A fresh start plays at once; a recreated activity waits for the tap.
        if (autoPlay) openLaunch()
    }

    /**
     * Synchronized so that two launches never write into the shared staging folder at once; the
     * second one waits and then normally finds a matching marker.
     */
    @Synchronized
    private fun prepare(activity: Activity): Ported {
        val dir = File(activity.filesDir, "bundled-game")
            val marker = File(dir, ".installed")
        // Any app update changes lastUpdateTime, which makes the stored marker stale and forces a
        // fresh extraction.
        val version = activity.packageManager.getPackageInfo(activity.packageName, 0)
            .lastUpdateTime.toString()
        // A matching marker still falls through to re-extraction if the folder no longer parses as
        // a pack.
        if (marker.isFile && marker.readText() == version) {
            FolderScanner.portFromPack(dir)?.let { return it }
        }

        val staging = File(activity.filesDir, "bundled-game.partial")
        // Leftovers from an interrupted run are removed so stale files cannot mix into the new
        // extraction.
        staging.deleteRecursively()
        if (!staging.mkdirs()) throw IOException("Could not create the game folder")
        try {
            ZipFile(activity.applicationInfo.sourceDir).use { apk ->
                val entries = apk.entries()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    if (entry.isDirectory || !entry.name.startsWith(PREFIX)) continue
                    val relative = entry.name.removePrefix(PREFIX)
                    // Canonicalising the path and requiring the staging path plus a separator as
                    // its prefix rejects names that escape the folder; for example, a relative
                    // path of ../x resolves to filesDir/x and is refused.
                    val output = File(staging, relative).canonicalFile
                    if (!output.path.startsWith(staging.canonicalPath + File.separator)) {
                        throw IOException("Invalid game file path")
                    }
                    output.parentFile?.mkdirs()
                    apk.getInputStream(entry).use { input ->
                        FileOutputStream(output).use { destination -> input.copyTo(destination) }
                    }
                }
            }

            // Bind the exported environment to this device's app-data root.
            val env = File(staging, "env.txt")
            // The final dir path is used, not staging, because staging is renamed to dir below; if
            // env.txt was not extracted, readText throws and the whole prepare fails.
            env.writeText(env.readText().replace(ROOT_MARKER, dir.absolutePath + "/"))

            // Carry an existing settings.txt across the reinstall.
            val oldSettings = File(dir, "settings.txt")
            if (oldSettings.isFile) {
        oldSettings.copyTo(File(staging, "settings.txt"), overwrite = true)
    }

            // The pack is validated while still in staging, so a bad bundle aborts before the
            // previous install is deleted.
            val installedGame =
                FolderScanner.portFromPack(staging)
                    ?: throw IOException("Game runtime or manifest is missing")

            // Clear the player's host directory for this title.
            Player.hostDir(activity, installedGame.titleId).deleteRecursively()

            // The marker is written last, so it only reaches dir together with the complete data
            // through the rename.
            File(staging, ".installed").writeText(version)
            // The old folder has to go before staging can be renamed into its place; a failed
            // delete aborts the install.
            if (dir.exists() && !dir.deleteRecursively()) {
                throw IOException("Could not replace the previous game data")
            }
            if (!staging.renameTo(dir)) throw IOException("Could not finish extracting the game data")
            return FolderScanner.portFromPack(dir)
                ?: throw IOException("Could not open the game data")
        } finally {
            // This runs on every path; after a successful rename staging no longer exists, so in
            // practice it only clears failed attempts.
            staging.deleteRecursively()
        }
    }
}
