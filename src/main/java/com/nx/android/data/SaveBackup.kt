package com.nx.android.data

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import java.io.BufferedOutputStream

/**
 * Save Backups — package, unpack, back up and swap a title's save and device-save directories as one zip
 * per title.
 */
object SaveBackup {

    /** Total unpacked bytes past which a package is refused. */
    const val MAX_UNPACKED: Long = 512L * 1024 * 1024

    /** Entry count past which a package is refused. */
    const val MAX_ENTRIES = 20_000

    /** Why an inward package is refused. */
    enum class Refusal { TOO_MANY_ENTRIES, BAD_PATH, PATH_ESCAPES, TOO_BIG }

    /**
     * Message reads e.g. "BAD_PATH: a\b", or just "TOO_BIG" with no entry.
     */
    class Refused(val refusal: Refusal, val entry: String? = null) :
        IOException("${refusal.name}${entry?.let { ": $it" } ?: ""}")

    /** Live save dir of a title, and its device-save dir. */
    fun liveDir(internal: File, titleId: String): File = File(internal, "save/$titleId")
    fun deviceDir(internal: File, titleId: String): File = File(internal, "save/${titleId}_device")

    /**
     * `<name>-<titleid>-<timestamp>.zip`. Name is sanitized to lose anything that
     * is not clean in a filename.
     */
    fun packageName(game: String, titleId: String, stamp: String): String {
        /**
         * E.g. "Zelda: BotW" maps ':' and ' ' to '_' and gives "Zelda__BotW"; an empty result
         * falls back to "save".
         */
        val name = sanitize(game).ifEmpty { "save" }
        val tid = sanitize(titleId).ifEmpty { "unknown" }
        return "$name-$tid-$stamp.zip"
    }

    /**
     * Takes the 16-digit hex title id out of a package file name, upper-cased.
     * `null` when the name is not shaped as a package name.
     */
    fun titleIdIn(name: String): String? {
        if (!name.endsWith(".$EXT", ignoreCase = true)) return null
        val parts = name.dropLast(EXT.length + 1).split("-")
        if (parts.size < 3) return null
        val tid = parts[parts.size - 3]
        // The id is the third dash-separated piece from the end, so a match needs the stamp to
        // hold exactly one '-'; the game name may hold any number.
        return if (tid.length == 16 && tid.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }) tid.uppercase() else null
    }

    const val EXT = "zip"

    /**
     * Trimming runs before the 60-character cut, so a cut can still end in '_' or '.'.
     */
    internal fun sanitize(name: String): String =
        name.map { if (it.isLetterOrDigit() || it == '-' || it == '_' || it == '.') it else '_' }
            .joinToString("").trim('_', '.', ' ').take(60)

    /**
     * Compresses [main] and [device] into one zip at [dest], under the top-level folders
     * [treeName] and `[treeName].device`.
     */
    fun writePackage(main: File?, device: File?, treeName: String, dest: File) {
        dest.parentFile?.mkdirs()
        // Written to a side file first, so a failed write leaves no half zip at [dest].
        val tmp = File(dest.parentFile, ".${dest.name}.part")
        tmp.delete()
        ZipOutputStream(BufferedOutputStream(FileOutputStream(tmp))).use { zos ->
            if (main != null) writeTree(zos, main, treeName)
            if (device != null) writeTree(zos, device, "$treeName.device")
        }
        // Falls back to copying when [renameTo] fails, e.g. across volumes.
        if (dest.exists()) dest.delete()
        if (!tmp.renameTo(dest)) {
            tmp.copyTo(dest, overwrite = true)
            tmp.delete()
        }
    }

    private fun writeTree(zos: ZipOutputStream, src: File, top: String) {
        src.walkTopDown().forEach { f ->
            val rel = f.relativeTo(src).path
            val entryName = if (rel.isEmpty()) top else "$top/$rel"
            if (f.isDirectory) {
                // an empty folder still gets its own entry so it survives the trip
                if (f.listFiles()?.isEmpty() == true) {
                    // The trailing "/" is what makes the entry read back as a folder in [unpack].
                    zos.putNextEntry(ZipEntry("$entryName/"))
                    zos.closeEntry()
                }
            } else {
                zos.putNextEntry(ZipEntry(entryName))
                f.inputStream().use { it.copyTo(zos) }
                zos.closeEntry()
            }
        }
    }

    /**
     * The two trees of a package, by their [writePackage] top-level names:
     * [tree] is the save data, [device] the device data, or `null` when there is none.
     */
    class Package(val tree: File, val device: File?)

    /**
     * Unpacks [pkg] under [dest] and works out which top-level folder is which.
     *
     * Entries with bad or escaping paths, too many entries or too much data are refused with [Refused].
     */
    fun unpack(pkg: File, dest: File): Package {
        dest.mkdirs()
        var unpacked = 0L
        var entries = 0
        ZipInputStream(BufferedInputStream(FileInputStream(pkg))).use { zis ->
            while (true) {
                val e = zis.nextEntry ?: break
                // Folder entries count toward the limit as well as files.
                if (++entries > MAX_ENTRIES) throw Refused(Refusal.TOO_MANY_ENTRIES)

                val name = e.name
                // Relative, slash-separated names only.
                if (name.isEmpty() || name.startsWith("/") || name.contains("\\") || name.contains(":"))
                    throw Refused(Refusal.BAD_PATH, name)
                if (name.split("/").any { it == ".." }) throw Refused(Refusal.PATH_ESCAPES, name)

                // The resolved path must stay inside [dest].
                val out = File(dest, name)
                val canonical = out.canonicalPath
                // The separator is added so a sibling such as "dest2" does not pass as inside
                // "dest", and a name resolving to [dest] itself, such as "./", is refused.
                if (!canonical.startsWith(dest.canonicalPath + File.separator))
                    throw Refused(Refusal.PATH_ESCAPES, name)

                if (e.isDirectory) {
                    out.mkdirs(); continue
                }
                out.parentFile?.mkdirs()
                // Counted as it is written, so an oversized entry is refused before it fills the disk.
                out.outputStream().use { o ->
                    val buf = ByteArray(DEFAULT_BUFFER_SIZE)
                    while (true) {
                        val n = zis.read(buf)
                        if (n < 0) break
                        unpacked += n
                        if (unpacked > MAX_UNPACKED) throw Refused(Refusal.TOO_BIG)
                        o.write(buf, 0, n)
                    }
                }
            }
        }

        // Top-level folders ending in ".device" are device trees, the rest are save trees.
        val tops = dest.listFiles()?.filter { it.isDirectory }?.sortedBy { it.name } ?: emptyList()
        val deviceTops = tops.filter { it.name.endsWith(".device") }
        val saveTops = tops.filter { !it.name.endsWith(".device") }
        return when {
            saveTops.size == 1 -> Package(saveTops[0], deviceTops.firstOrNull { it.name == "${saveTops[0].name}.device" })
            // A package of device data alone restores an empty save tree beside it.
            saveTops.isEmpty() && deviceTops.isNotEmpty() -> Package(File(dest, "tree").apply { mkdirs() }, deviceTops[0])
            // With no top-level folder, loose files at the root are taken as the save tree.
            saveTops.isEmpty() -> Package(dest, null)
            else -> {
                // Several save trees are copied together under one "tree" folder,
                // paired with the first device tree found.
                val tree = File(dest, "tree")
                for (t in saveTops) copyTree(t, File(tree, t.name))
                Package(tree, deviceTops.firstOrNull())
            }
        }
    }

    /**
     * Snapshots [live] and [device] into [packSaves] before importing.
     */
    fun backup(live: File, device: File?, packSaves: File, stamp: String): File? {
        // A missing live dir counts as empty, so device data alone is still backed up.
        val files = live.listFiles() ?: emptyArray()
        val dev = device?.takeIf { it.isDirectory && it.listFiles()?.isNotEmpty() == true }
        if (files.isEmpty() && dev == null) return null
        packSaves.mkdirs()
        val root = File(packSaves, "$stamp-before-import")
        // Removed first so files from an earlier backup with the same stamp do not mix in.
        root.deleteRecursively()
        root.mkdirs()
        copyTree(live, root)
        if (dev != null) copyTree(dev, File(packSaves, "$stamp-before-import.device"))
        return root
    }

    /**
     * Swaps [tree] and [device] in for the live save dir [live] and device dir [liveDevice],
     * staging copies beside them first and dropping the old dirs afterwards.
     */
    fun swapIn(tree: File, device: File?, live: File, liveDevice: File) {
        live.parentFile?.mkdirs()
        val treeTmp = File(live.parentFile, "${live.name}.import").apply { deleteRecursively() }
        val devTmp = File(liveDevice.parentFile, "${liveDevice.name}.import").apply { deleteRecursively() }
        // Both copies are staged before anything live is touched, so a failed copy leaves the live
        // dirs as they were.
        copyTree(tree, treeTmp)
        if (device != null && device.isDirectory) copyTree(device, devTmp)

        val liveOld = File(live.parentFile, "${live.name}.old").apply { deleteRecursively() }
        val devOld = File(liveDevice.parentFile, "${liveDevice.name}.old").apply { deleteRecursively() }
        if (live.exists()) live.renameTo(liveOld)
        // With no device tree in the package, the old device dir is still moved aside and then
        // deleted, leaving none.
        if (liveDevice.exists()) liveDevice.renameTo(devOld)
        if (!treeTmp.renameTo(live)) copyTree(treeTmp, live)
        if (devTmp.isDirectory && !devTmp.renameTo(liveDevice)) copyTree(devTmp, liveDevice)
        // The old dirs are dropped only after the new ones are in place.
        liveOld.deleteRecursively()
        devOld.deleteRecursively()
    }

    /**
     * Copies every file and folder of [src] into [dst] keeping the shape.
     */
    fun copyTree(src: File, dst: File) {
        if (!src.isDirectory) return
        dst.mkdirs()
        src.walkTopDown().forEach { f ->
            val rel = f.relativeTo(src).path
            if (rel.isEmpty()) return@forEach
            val out = File(dst, rel)
            if (f.isDirectory) out.mkdirs()
            else {
                out.parentFile?.mkdirs()
                f.inputStream().use { i -> out.outputStream().use { o -> i.copyTo(o) } }
            }
        }
    }

    /**
     * Writes [live] and [device] into a package at [dest], or at a free name beside it.
     */
    fun export(live: File, device: File?, dest: File): File? {
        val main = if (live.isDirectory && live.listFiles()?.isNotEmpty() == true) live else null
        val dev = device?.takeIf { it.isDirectory && it.listFiles()?.isNotEmpty() == true }
        if (main == null && dev == null) return null
        val out = freeName(dest)
        // The tree name matches the file stem, so [unpack] pairs "X" with "X.device".
        writePackage(main, dev, out.name.removeSuffix(".$EXT"), out)
        return out
    }

    fun freeName(dest: File): File {
        if (!dest.exists()) return dest
        val stem = dest.name.removeSuffix(".$EXT")
        var n = 2
        // E.g. when "a.zip" exists, "a-2.zip" is tried first, then "a-3.zip".
        while (File(dest.parentFile, "$stem-$n.$EXT").exists()) n++
        return File(dest.parentFile, "$stem-$n.$EXT")
    }
}
