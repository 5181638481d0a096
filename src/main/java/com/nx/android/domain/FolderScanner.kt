package com.nx.android.domain

import org.json.JSONObject
import java.io.File

/**
 * The synchronous half of the library scan: folder → (name, title ID, state,
 * icon, status). It reads only local files.
 */
object FolderScanner {

    /** The host front-runner's bundle name. */
    const val HOST_FRONT = "player-hud"

    /** Title-ID form: `0` + 15 hex, as it appears in `[01…]` folder suffixes. */
    fun titleIdIn(name: String): String? =
        Regex("""\[(0[0-9a-fA-F]{15})]""").find(name)?.groupValues?.get(1)?.uppercase()

    /**
     * Index `out/` → data-pack folders (`<id>-data/`) by the title id in their
     * manifest. A pack missing any required piece is omitted.
     */
    fun outIndex(outDir: File): Map<String, Ported> {
        if (!outDir.isDirectory) return emptyMap()
        val out = HashMap<String, Ported>()
        // listFiles gives null on an I/O error, which leaves the map empty.
        outDir.listFiles()?.forEach { d ->
            if (!d.isDirectory || !d.name.endsWith("-data")) return@forEach
            // Keyed by uppercased id, matching the uppercase form titleIdIn returns, whatever case
            // the manifest uses.
            portFromPack(d)?.let { out[it.titleId.uppercase()] = it }
        }
        return out
    }

    /**
     * A complete data pack: `nx2a-data.json` gives the title id, host, host
     * front and name, and the host library (default `host/libdmplay.so`) is
     * actually present; otherwise null.
     */
    fun portFromPack(pack: File): Ported? {
        val man = try {
            JSONObject(File(pack, "nx2a-data.json").readText())
        } catch (_: Exception) { return null }
        // An absent or empty title_id rejects the pack.
        val id = man.optString("title_id").ifEmpty { return null }
        // The host path is resolved relative to the pack folder.
        val host = File(pack, man.optString("host", "host/libdmplay.so"))
        if (!host.isFile) return null
        val icon = File(pack, "icon.png").takeIf { it.isFile }
        return Ported(
            pack = pack, host = host, icon = icon, titleId = id,
            name = man.optString("name"), status = man.optString("status"),
            hostFront = man.optString("host_front"), display = man.optString("display"),
        )
    }

    /** Friendly label: the pack's name when present, else a cleanup
     *  of the folder name (drop the extension, `[bracket tags]`, and
     *  `(parenthetical noise)`). */
    fun labelFor(file: File, ported: Ported?): String =
        ported?.name?.trim()?.takeIf { it.isNotEmpty() } ?: displayName(file)

    fun displayName(file: File): String {
        // With no dot the whole name is kept. Example: "Foo (Europe) [v1].nsp" becomes "Foo
        // (Europe) [v1]", then "Foo" once the tags are removed and the spaces are trimmed.
        val base = file.name.substringBeforeLast('.')
        return base
            .replace(Regex("""\[[^]]*]"""), "")          // [title-id] / tags
            .replace(Regex("""\([^)]*\)"""), "")        // (Europe) (Rev 1)
            .trim(' ', '-', '.', '_')
            .ifEmpty { file.name }
    }
}
