package com.nx.android.data

import java.io.File
import java.io.IOException

/**
 * Per-game log a port leaves inside its pack (`log.txt`).
 */
object GameLog {
    /** Name the port gives the file. */
    const val FILE = "log.txt"

    /** The log inside [pack], null when there is none. */
    fun inPack(pack: File): File? = File(pack, FILE).takeIf { it.isFile }

    /**
     * The name to share: the sanitized game name (or "game" when
     * that is empty) with a `-log.txt` suffix.
     */
    fun shareName(game: String): String =
        "${SaveBackup.sanitize(game).ifEmpty { "game" }}-log.txt"

    /**
     * Copy the port's log into [dest] as a share the user
     * can see, named with the game's name. Null when there
     * is no log.
     */
    @Throws(IOException::class)
    fun copyTo(pack: File, dest: File, game: String): File? {
        val log = inPack(pack) ?: return null
        if (!dest.isDirectory && !dest.mkdirs()) {
            throw IOException("cannot make ${dest.absolutePath}")
        }
        val out = File(dest, shareName(game))
        // The copy goes to a hidden `.part` file first, so a failed copy never leaves a partial
        // share under the final name.
        val part = File(dest, ".${out.name}.part")
        part.delete()
        try {
            log.copyTo(part, overwrite = true)
        } catch (e: Exception) {
            part.delete()
            throw IOException("cannot copy the log: ${e.message}")
        }
        // Any older share is removed before the rename. If the rename still fails, the code falls
        // back to a copy and then drops the part file.
        if (out.exists()) out.delete()
        if (!part.renameTo(out)) {
            part.copyTo(out, overwrite = true)
            part.delete()
        }
        return out
    }
}
