package com.nx.android.data

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * The Turnip driver packs on disk.
 *
 * Layout: one ZIP is one driver, unpacked at `<filesDir>/drivers/<id>/`
 * holding `meta.json` and the `.so` it names.
 */
object Drivers {
    private const val META = "meta.json"

    /** Display name of the shipped baseline. */
    const val SHIPPED_NAME = "Turnip Gen8 V39"

    /** Where the apk carries the shipped baseline. */
    const val SHIPPED_ASSET = "drivers/Turnip_Gen8_V39.zip"

    /** Marks an installed directory as the shipped baseline. The marker, not the name, is what
     * [remove] refuses; a user pack may say the same name in its meta. */
    private const val SHIPPED_MARK = ".shipped"

    fun root(context: Context) = File(context.filesDir, "drivers").apply { mkdirs() }

    /**
     * `null` for anything that is not a usable meta.json. A pack that says nothing installs as
     * nothing.
     */
    fun parseMeta(json: String): DriverMeta? {
        val o = runCatching { JSONObject(json) }.getOrNull() ?: return null
        val name = o.optString("name").trim()
        val library = o.optString("libraryName").trim()
        // Refusing a leading dot keeps idOf from yielding a hidden directory such as ".install",
        // which list skips and install uses for staging.
        if (name.isEmpty() || library.isEmpty()) return null
        // The library is a leaf inside the pack. Anything that climbs out of it, or is not an
        // object file, is refused.
        if (name.startsWith(".") ||
            library.indexOf('/') >= 0 || library.indexOf('\\') >= 0 ||
            !library.endsWith(".so")
        ) return null
        return DriverMeta(
            name = name,
            version = o.optString("driverVersion").trim(),
            vendor = o.optString("vendor").trim(),
            library = library,
        )
    }

    /** The directory name under the drivers root. Deterministic, so a reinstall replaces in place
     * rather than accumulating copies of the same pack. */
    fun idOf(name: String): String =
        name.trim().replace(Regex("[^A-Za-z0-9._-]+"), "_")

    fun list(context: Context): List<Driver> {
        // listFiles gives null when the root cannot be read.
        val dirs = root(context).listFiles() ?: return emptyList()
        return dirs
            .filter { it.isDirectory && !it.name.startsWith(".") }
            .mapNotNull(::read)
            .sortedBy { it.label.lowercase() }
    }

    private fun read(dir: File): Driver? {
        // A missing or unreadable meta becomes an empty string, which parseMeta rejects, so the
        // directory is skipped.
        val meta = parseMeta(runCatching { File(dir, META).readText() }.getOrDefault(""))
            ?: return null
        val library = File(dir, meta.library)
        // A meta naming an absent library hides the directory rather than listing a driver that
        // cannot load.
        if (!library.isFile) return null
        return Driver(
            dir.name,
            meta.name,
            meta.version,
            meta.vendor,
            library,
            File(dir, SHIPPED_MARK).isFile,
        )
    }

    enum class Refusal { NO_DRIVER, NO_LIBRARY, NOT_A_DRIVER, BUILT_IN }
    class Refused(val refusal: Refusal) : IOException(refusal.name)

    /** Extract one pack stream (a zip) into [stage]. Reads the meta as it goes: entry order is the
     *  pack's business, and nothing may be trusted to arrive in it. Copies bytes; never runs
     *  anything.*/
    @Throws(IOException::class)
    fun unpack(archive: InputStream, stage: File): DriverMeta {
        stage.mkdirs()
        var meta: DriverMeta? = null
        ZipInputStream(archive).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val leaf = entry.name.substringAfterLast('/')
                // Only the leaf name is kept, so nothing is written outside the stage.
                if (!entry.isDirectory && leaf.isNotEmpty() && leaf != "." && leaf != ".." && !leaf.startsWith(".")) {
                    File(stage, leaf).outputStream().use { zip.copyTo(it) }
                    // Each meta.json found replaces meta, so the last one in the stream decides.
                    // An unreadable last one leaves the pack refused even if an earlier one
                    // parsed.
                    if (leaf == META) meta = parseMeta(File(stage, leaf).readText())
                }
                entry = zip.nextEntry
            }
        }
        val parsed = meta ?: throw Refused(Refusal.NO_DRIVER)
        // Check what was actually written, not what the pack named.
        if (!File(stage, parsed.library).isFile) throw Refused(Refusal.NO_LIBRARY)
        return parsed
    }

    /** Take one pack stream and write it, whole, into the drivers root. */
    @JvmName("install")
    fun install(context: Context, archive: InputStream): Result<Driver> = runCatching {
        // The stage is dot-prefixed so list never shows a half-written install. It is wiped first
        // so leftovers from an earlier failed attempt cannot join this pack.
        val staging = File(root(context), ".install").apply { deleteRecursively() }
        val meta = unpack(archive, staging)
        // For example, "Turnip v2 (test)" becomes "Turnip_v2_test_".
        val id = idOf(meta.name)
        val final = File(root(context), id)
        // The marker protects the baseline here as in [remove].
        if (File(final, SHIPPED_MARK).isFile) throw Refused(Refusal.BUILT_IN)
        // A reinstall is a replacement, so the old pack leaves first. Leaving its objects behind
        // would weld two builds together behind one name.
        final.deleteRecursively()
        // renameTo reports failure by returning false, not by throwing, so the copy keeps the
        // install going.
        if (!staging.renameTo(final)) {
            // Rename can fail; fall back to copying.
            staging.copyRecursively(final, overwrite = true)
            staging.deleteRecursively()
        }
        Driver(
            id,
            meta.name,
            meta.version,
            meta.vendor,
            File(final, meta.library),
        )
    }

    /** Install the baseline that ships inside the apk. */
    fun installShipped(context: Context): Result<Driver> =
        runCatching {
            context.assets.open(SHIPPED_ASSET).use { install(context, it).getOrThrow() }
        }

    /** Whether the apk carries a baseline at all. */
    fun shippedArchivePresent(context: Context): Boolean =
        runCatching { context.assets.open(SHIPPED_ASSET).close() }.isSuccess

    /** Put the baseline back if there is none and mark it. True when a shipped pack is present
     * afterwards. */
    fun ensureShipped(context: Context): Boolean {
        val root = root(context)
        // Only the marker counts here. A user pack carrying the shipped name does not stop the
        // baseline from being restored.
        if (root.listFiles()?.any { it.isDirectory && File(it, SHIPPED_MARK).isFile } == true) return true
        val driver = installShipped(context).getOrNull() ?: return false
        // The marker goes in after install, because install deletes and replaces the whole
        // directory.
        File(File(root, driver.id), SHIPPED_MARK).writeText("")
        return true
    }

    /**
     * Take a file the user picked and install it by its extension: a `.zip` as a pack, a `.so`
     * as a bare library. Anything else is refused.
     */
    fun install(context: Context, file: File): Result<Driver> = runCatching {
        when {
            file.name.lowercase().endsWith(".zip") ->
                file.inputStream().use { install(context, it).getOrThrow() }
            file.name.lowercase().endsWith(".so") ->
                installLibrary(context, file).getOrThrow()
            else -> throw Refused(Refusal.NOT_A_DRIVER)
        }
    }

    /**
     * A bare shared object is not a pack: it has no meta and no `driverVersion`. Wrap it in a
     * directory with a synthesized meta named after the file.
     */
    private fun installLibrary(context: Context, file: File): Result<Driver> = runCatching {
        // The extension is matched in any case; the copy is named with a lower-case ".so", which
        // parseMeta asks for.
        val name = file.name.dropLast(".so".length)
        val lib = "$name.so"
        val dir = File(root(context), idOf(name)).apply {
            if (File(this, SHIPPED_MARK).isFile) throw Refused(Refusal.BUILT_IN)
            deleteRecursively()
            mkdirs()
        }
        file.copyTo(File(dir, lib), overwrite = true)
        val meta = JSONObject()
            .put("schemaVersion", 1)
            .put("name", name)
            .put("libraryName", lib)
        File(dir, META).writeText(meta.toString())
        Driver(
            dir.name,
            name,
            "",
            "",
            File(dir, lib),
        )
    }

    /**
     * Removes an installed pack directory under this root. The shipped baseline is never removed.
     */
    fun remove(context: Context, id: String): Boolean {
        val target = File(root(context), id)
        if (!target.isDirectory) return false
        // The marker, not the name, protects the baseline.
        if (File(target, SHIPPED_MARK).isFile) return false
        return target.deleteRecursively()
    }
}
