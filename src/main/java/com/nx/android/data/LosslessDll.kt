package com.nx.android.data

import android.content.Context
import android.net.Uri

import java.io.File

/**
 * Locate `Lossless.dll` in a few known places and keep a copy of it
 * in app-private storage.
 */
object LosslessDll {

    /**
     * Places we look for the DLL; the newest valid one wins.
     */
    fun knownPaths(context: Context): List<File> = listOf(
        File("/storage/emulated/0/Documents/Emulation/bios/Lossless.dll"),
        File("/storage/emulated/0/Switch/Lossless.dll"),
        File("/storage/emulated/0/Download/Lossless.dll"),
        File(context.getExternalFilesDir(null), "Lossless.dll"),
    )

    /**
     * Where we keep a private copy.
     */
    fun copyInPrivate(context: Context): File = File(File(context.filesDir, "lsfg"), "Lossless.dll")

    /** A file of at least 100000 bytes that starts with the `MZ` executable header. */
    fun looksValid(f: File?): Boolean {
        // The size floor and the MZ check reject empty or truncated files. Any read error counts
        // as invalid.
        if (f == null || !f.isFile || f.length() < 100_000) {
            return false
        }
        return try {
            f.inputStream().use { s -> val h = ByteArray(2); (s.read(h) == 2) && h[0] == 'M'.code.toByte() && h[1] == 'Z'.code.toByte() }
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Among the valid candidates, the most recently modified file wins. The result is null when
     * none validates.
     */
    fun find(context: Context): File? = knownPaths(context).filter(::looksValid).maxByOrNull { it.lastModified() }

    /**
     * Make sure the private copy is present and current from the newest known source.
     * Returns the private file, or null when it isn't valid.
     */
    fun ensure(context: Context): File? {
        val dst = copyInPrivate(context)
        val src = find(context)
        // Copies again only when the private copy is absent, differs in size, or is older than the
        // source.
        if (src != null && (!dst.isFile || src.length() != dst.length() || src.lastModified() > dst.lastModified())) {
            // The source is copied to a `.part` file and then renamed into place. Errors are
            // swallowed here, and the final looksValid check decides the result.
            val tmp = File(dst.parentFile, "Lossless.dll.part")
            try {
                dst.parentFile?.mkdirs()
                src.inputStream().use { ins -> tmp.outputStream().use { out -> ins.copyTo(out) } }
                if (!tmp.renameTo(dst)) {
                    // If renaming over an existing file fails, dst is removed and the rename is
                    // tried once more.
                    dst.delete(); tmp.renameTo(dst)
                }
            } catch (_: Throwable) {}
        }
        // With no source found, an existing valid private copy is still returned.
        return dst.takeIf(::looksValid)
    }

    /**
     * Copy a user-picked DLL into the private slot.
     * True when it validates and lands in place.
     */
    fun install(context: Context, uri: Uri): Boolean {
        val tmp = part(context)
        return try {
            tmp.parentFile?.mkdirs()
            context.contentResolver.openInputStream(uri)?.use { ins ->
                tmp.outputStream().use { out -> ins.copyTo(out) }
            } ?: return false
            finishInstall(context, tmp)
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Install from a DLL file we already hold. True when it validates and lands in place.
     */
    fun install(context: Context, file: File): Boolean {
        val tmp = part(context)
        return try {
            tmp.parentFile?.mkdirs()
            file.inputStream().use { ins -> tmp.outputStream().use { out -> ins.copyTo(out) } }
            finishInstall(context, tmp)
        } catch (_: Throwable) {
            false
        }
    }

    private fun part(context: Context): File = File(File(context.filesDir, "lsfg"), "Lossless.dll.part")

    private fun finishInstall(context: Context, tmp: File): Boolean {
        // Invalid input is discarded and the current private copy stays as it is.
        if (!looksValid(tmp)) {
            tmp.delete(); return false
        }
        val dst = copyInPrivate(context)
        // dst is removed so the temp file can take its place. The result of the rename becomes the
        // return value.
        dst.delete()
        return tmp.renameTo(dst)
    }
}
