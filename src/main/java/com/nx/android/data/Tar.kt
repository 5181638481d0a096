/*
 * Reads the stream one 512-byte header at a time, taking the name, mode, size, type and link from
 * fixed offsets. 'L' and pax headers only store pending values (longName, paxPath, paxSize), which
 * the next header uses in place of its own. Every entry path goes through entryFile, which throws
 * if the path leads outside dest, and that aborts the whole unpack. After each entry's data the
 * stream is moved past padding, so the next read starts at a header.
 */
package com.nx.android.data

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.attribute.PosixFilePermission
import java.util.EnumSet

/** Unpacks a plain (uncompressed) tar stream into a directory. Symlinks are real,
 * GNU long names and pax headers are read. */
object Tar {
    fun unpack(input: InputStream, dest: File) {
        val header = ByteArray(512)
        var longName: String? = null   // header 'L': next record's path
        var paxPath: String? = null    // pax 'path' value: next record's path
        var paxSize: Long? = null      // pax 'size' value: next record's size
        // The loop ends at end of stream. A final block shorter than 512 bytes also ends it, with
        // no error.
        while (readFully(input, header)) {
            // Zero blocks do not end the archive, so reading goes on to the end of the stream.
            if (header.all { it == 0.toByte() }) continue // zero block: skipped
            var name = cstring(header, 0, 100)
            val mode = octal(header, 100, 8)
            var size = octal(header, 124, 12)
            val type = header[156].toInt().toChar()
            val link = cstring(header, 157, 100)
            if (longName != null) { name = longName; longName = null }
            // This is applied after the long name, so a pax path wins when both are pending.
            // Either one is consumed by the very next header, whatever its type.
            if (paxPath != null) { name = paxPath; paxPath = null }
            if (paxSize != null) size = paxSize
            paxSize = null // applies to this entry only
            when (type) {
                'L' -> {
                    // cstring cuts at the first NUL, which drops the terminator a GNU long name
                    // carries.
                    longName = cstring(readBlock(input, size), 0, size.toInt())
                    skip(input, padding(size))
                }
                'x', 'g' -> {
                    // pax extended header: "<len> <key>=<value>" lines
                    val body = String(readBlock(input, size))
                    // Only lowercase keys match, and the length field is not checked. A 'g' header
                    // is handled like 'x', so its values also reach only the next entry.
                    for (rec in Regex("""(\d+) ([a-z]+)=([^\n]*)""").findAll(body)) {
                        val value = rec.groupValues[3]
                        when (rec.groupValues[2]) {
                            "path" -> paxPath = value
                            "size" -> paxSize = value.toLongOrNull() ?: paxSize
                        }
                    }
                    skip(input, padding(size))
                }
                else -> {
                    // Lazy, so the path check runs only for types that create something. Skipped
                    // types are never checked.
                    val target by lazy { entryFile(dest, name, type == '2') }
                    when (type) {
                        '5' -> { target.mkdirs(); skip(input, padding(size)) }
                        '\u0000', '0' -> {
                            target.parentFile?.mkdirs()
                            target.outputStream().use { copyBlock(input, it, size) }
                            applyMode(target, mode)
                            skip(input, padding(size))
                        }
                        '2' -> {
                            target.parentFile?.mkdirs()
                            // An existing file is removed first, because createSymbolicLink fails
                            // when the path exists. Only where the link is placed is checked, not
                            // what it points to.
                            target.delete()
                            Files.createSymbolicLink(target.toPath(), Paths.get(link))
                            skip(input, padding(size))
                        }
                        // hard link: copied from the already unpacked target, if present
                        '1' -> {
                            target.parentFile?.mkdirs()
                            // The link target is checked like any entry name. If it was not
                            // unpacked, nothing is created and only padding is skipped.
                            entryFile(dest, link).takeIf { it.exists() }?.copyTo(target, overwrite = true)
                            skip(input, padding(size))
                        }
                        // other entry types are skipped
                        else -> skip(input, padding(size))
                    }
                }
            }
        }
    }

    /**
     * Size 700 gives 512 - 188 = 324. Size 1024 gives 512, which the outer % 512 turns into 0.
     */
    private fun padding(size: Long): Long = (512 - size % 512) % 512

    // The file for an entry name below dest; a name that leads out of dest, directly
    // or through a symlink, is an error. For a symlink entry the last part is not followed.
    private fun entryFile(dest: File, name: String, isLink: Boolean = false): File {
        val base = File(dest, ".").canonicalFile
        val target = File(dest, name)
        val resolved = if (isLink) {
            // For a link, only the parent is canonicalized and the name is appended, so an
            // existing symlink in the final place is not followed. Because the name stays
            // unresolved, ".." is rejected separately below.
            target.absoluteFile.parentFile?.canonicalFile?.let { File(it, target.name) }
        } else {
            target.canonicalFile
        }
        // The separator in the prefix test keeps a sibling such as /d2 from passing as being below
        // /d.
        if (resolved == null || (isLink && target.name == "..") ||
            (resolved != base && !resolved.path.startsWith(base.path + File.separator))
        ) throw IOException("the tar entry $name lies outside of the target directory")
        return target
    }

    fun applyMode(target: File, mode: Long) {
        // 0x1ff is octal 777. Mode 0755 gives owner read, write and execute, plus read and execute
        // for group and others.
        val m = mode and 0x1ffL // permission bits only
        val perms = EnumSet.noneOf(PosixFilePermission::class.java)
        if (m and 0x100L != 0L) perms.add(PosixFilePermission.OWNER_READ)
        if (m and 0x80L != 0L) perms.add(PosixFilePermission.OWNER_WRITE)
        if (m and 0x40L != 0L) perms.add(PosixFilePermission.OWNER_EXECUTE)
        if (m and 0x20L != 0L) perms.add(PosixFilePermission.GROUP_READ)
        if (m and 0x10L != 0L) perms.add(PosixFilePermission.GROUP_WRITE)
        if (m and 8L != 0L) perms.add(PosixFilePermission.GROUP_EXECUTE)
        if (m and 4L != 0L) perms.add(PosixFilePermission.OTHERS_READ)
        if (m and 2L != 0L) perms.add(PosixFilePermission.OTHERS_WRITE)
        if (m and 1L != 0L) perms.add(PosixFilePermission.OTHERS_EXECUTE)
        // On a file system without POSIX attributes, the file keeps its default permissions.
        try { Files.setPosixFilePermissions(target.toPath(), perms) } catch (e: Exception) { /* best effort */ }
    }

    private fun readFully(input: InputStream, into: ByteArray): Boolean {
        var read = 0
        while (read < into.size) {
            val n = input.read(into, read, into.size - read)
            // End of stream before the buffer is full always gives false here, since read is still
            // below into.size.
            if (n < 0) return read == into.size
            read += n
        }
        return true
    }

    /**
     * The result of readFully is ignored, so a cut-short stream leaves zero bytes at the end of
     * the block.
     */
    private fun readBlock(input: InputStream, size: Long): ByteArray = ByteArray(size.toInt()).also { readFully(input, it) }

    private fun copyBlock(input: InputStream, output: OutputStream, size: Long) {
        val buf = ByteArray(64 * 1024)
        var left = size
        while (left > 0) {
            val n = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
            if (n < 0) break
            output.write(buf, 0, n)
            left -= n
        }
        // the header promised more bytes than the stream held
        if (left > 0) throw IOException("the archive ended $left bytes early: a file was cut short")
    }

    private fun skip(input: InputStream, size: Long) {
        var left = size
        while (left > 0) {
            val n = input.skip(left)
            // skip may return 0 before the end of the stream, so one byte is read instead. At end
            // of stream, read returns -1 but left still drops, so the loop ends after at most size
            // steps.
            if (n <= 0) { input.read(); left--; continue }
            left -= n
        }
    }

    /**
     * Stops at the first NUL or after len bytes, and decodes with the platform default charset.
     */
    private fun cstring(buf: ByteArray, at: Int, len: Int): String {
        var end = at
        while (end < at + len && buf[end] != 0.toByte()) end++
        return String(buf, at, end - at)
    }

    /**
     * Trims spaces. An empty field reads as 0, and an invalid field also becomes 0. The field
     * "0000644" gives 420.
     */
    private fun octal(buf: ByteArray, at: Int, len: Int): Long =
        cstring(buf, at, len).trim().ifEmpty { "0" }.toLongOrNull(8) ?: 0L
}
