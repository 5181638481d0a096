package com.nx.android.appstate

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.nx.android.data.PrefsStore
import com.nx.android.domain.FolderScanner
import com.nx.android.domain.GameConfig
import com.nx.android.domain.GameConfigJson
import com.nx.android.domain.GameStatus
import com.nx.android.domain.LibraryLogic
import com.nx.android.domain.Ported
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Game library + port tracking.
 *
 * Owns the game list & scanning, the ported index (`lib.ports`: game path → pack path, re-verified
 * through [FolderScanner.portFromPack] on load), the out-index for status, the per-game patch config
 * (`lib.configs`), the registered EXTRA file-picked files (`lib.extra`), and the transient
 * hero/selected/buildsTarget UI state. Status classification is delegated to [LibraryLogic].
 */
class LibraryState(
    private val prefs: PrefsStore,
    private val port: PortState,
) {
    /** Appends synthetic test games when set. */
    private var FAKE_DATA: Boolean = false

    var games: List<File> by mutableStateOf(emptyList()); private set
    var scanning: Boolean by mutableStateOf(false); private set
    var heroIndex: Int by mutableStateOf(0); private set
    /** Registered EXTRA file-picked entries (persisted abs paths). */
    var extras: Set<String> by mutableStateOf(emptySet()); private set
    var selected: File? by mutableStateOf<File?>(null)
    var buildsTarget: File? by mutableStateOf<File?>(null)

    /** Patch config keyed by the game file's name. Backed by `lib.configs`; [configOf] falls back to
     *  the global defaults when a game hasn't been configured. */
    private val configs = HashMap<String, GameConfig>()

    // Fake-data state, only consulted when FAKE_DATA is set.
    private val fakeStatus = HashMap<String, GameStatus>()
    private val fakePorts = HashMap<String, Ported>()

    /** Ported games: game path → Ported. Persisted so a fresh launch reloads the set. */
    var ports: Map<String, Ported> by mutableStateOf(emptyMap()); private set

    // Load durable library state persisted by a prior launch: the patch configs, the ported set and the extras.
    init {
        // configs: file name → GameConfig (absent = use the global defaults, see [configOf]).
        try {
            val o = prefs.json(PrefsStore.LIB_CONFIGS)
            // A malformed entry aborts the loop, keeping configs decoded before it; unreadable
            // prefs leave the map empty, so configOf uses defaults.
            for (k in o.keys()) configs[k] = GameConfigJson.decode(o.getJSONObject(k))
        } catch (_: Exception) {}
        // ports: keep only entries whose pack still resolves to a port.
        try {
            val o = prefs.json(PrefsStore.LIB_PORTS)
            // Packs that no longer resolve are dropped in memory only; the stored `lib.ports`
            // keeps them until the next write.
            ports = o.keys().asSequence().mapNotNull { k ->
                FolderScanner.portFromPack(File(o.getString(k)))?.let { k to it }
            }.toMap()
        } catch (_: Exception) {}
        try {
            val a = prefs.array(PrefsStore.LIB_EXTRA)
            // Duplicate paths collapse in the set.
            extras = (0 until a.length()).map { a.getString(it) }.toSet()
        } catch (_: Exception) {}
    }

    /** Status of a game — fake status first when FAKE_DATA is set, else [LibraryLogic.statusOf]. */
    fun statusOf(f: File): GameStatus {
        // Paths without a fake entry fall through to the real classification.
        if (FAKE_DATA) fakeStatus[f.absolutePath]?.let { return it }
        return LibraryLogic.statusOf(f, ports, port.running, port.gameFile)
    }

    /** Port entry for a game — fake map first when FAKE_DATA is set, else the real `ports`. */
    fun portOf(f: File): Ported? {
        if (FAKE_DATA) fakePorts[f.absolutePath]?.let { return it }
        return ports[f.absolutePath]
    }

    /** Deletes the game's pack dir (if still present), drops the entry from `ports`, persists and
     *  rescans. Returns false when the game has no port; otherwise true when the pack is gone. */
    fun deleteOutcome(f: File): Boolean {
        val p = ports[f.absolutePath] ?: return false
        // The entry is dropped below even when deletion fails, so a failed delete returns false
        // but still forgets the port.
        val gone = !p.pack.exists() || p.pack.deleteRecursively()
        synchronized(this) { ports = ports - f.absolutePath }
        prefs.putJson(PrefsStore.LIB_PORTS, JSONObject(ports.mapValues { it.value.pack.absolutePath }))
        rescan()
        return gone
    }

    /** Completion recording: only a pack that actually resolves to a port is recorded; an empty
     *  report changes nothing. Persisted. */
    fun noteDone(source: String, pack: String) {
        // An empty source or pack leaves `ports` untouched.
        if (source.isEmpty() || pack.isEmpty()) return
        val ported = FolderScanner.portFromPack(File(pack)) ?: return
        // Keyed by source exactly as given; statusOf and portOf look up by absolutePath, so source
        // must be an absolute path to match.
        synchronized(this) { ports = ports + (source to ported) }
        prefs.putJson(PrefsStore.LIB_PORTS, JSONObject(ports.mapValues { it.value.pack.absolutePath }))
    }

    /** Resolved config for a game = its saved per-game config, else the global patch defaults. */
    fun configOf(f: File): GameConfig =
        configs[f.name] ?: GameConfig(prefs.bool(PrefsStore.LEGACY_TOUCH), prefs.bool(PrefsStore.LEGACY_FPS60), prefs.bool(PrefsStore.LEGACY_EXPERIMENTAL))

    /** Saves a per-game config and persists all configs. */
    fun setConfig(f: File, c: GameConfig) {
        // Keyed by file name only, so two games with the same name in different folders share one
        // config.
        configs[f.name] = c
        prefs.putJson(PrefsStore.LIB_CONFIGS, JSONObject().also { o -> configs.forEach { (k, v) -> o.put(k, GameConfigJson.encode(v)) } })
    }

    /** Visible list — the scanned set. */
    fun visible(): List<File> = games
    /**
     * Clamps into range, e.g. index 7 with count 5 gives 4; an empty list resets to 0.
     */
    fun selectHero(index: Int, count: Int) { heroIndex = if (count > 0) index.coerceIn(0, count - 1) else 0 }

    // A file-picked entry is persisted and picked up by the next scan.
    fun registerExtra(f: File) { extras = extras + f.absolutePath; prefs.putArray(PrefsStore.LIB_EXTRA, JSONArray().also { a -> extras.forEach { a.put(it) } }); rescan() }

    /** Bumped by each [rescan]; only the latest one publishes. */
    private var scanGen = 0

    /** Scans the EXTRA entries (plus fake games when enabled) off the main thread and matches them to ports. */
    fun rescan() {
        // Stays true until the latest worker thread publishes its results.
        val gen = synchronized(this) { scanning = true; ++scanGen }
        Thread {
            // Extras that are missing or not regular files are skipped for this scan but stay
            // registered.
            val extraFiles = extras.mapNotNull { File(it).takeIf { f -> f.isFile } }
            val scanned = (if (FAKE_DATA) fakeGames() else emptyList()) + extraFiles
            // de-dupe same-path entries, keeping first.
            val seen = HashSet<String>(); val found = scanned.filter { seen.add(it.absolutePath) }.sortedBy { it.name.lowercase() }
            val out = prefs.out
            val byTitle = FolderScanner.outIndex(File(out))
            // With the default output dir, the legacy output dirs are consulted as well.
            val legacy = if (out == PrefsStore.OUT_DEFAULT) PrefsStore.LEGACY_OUT_DIRS
                .flatMap { FolderScanner.outIndex(File(it)).entries }.associate { it.key to it.value }
            else emptyMap()
            // Matched and published under the lock that noteDone and deleteOutcome take, so a port
            // recorded or dropped meanwhile is kept; a newer rescan publishes instead of this one.
            synchronized(this) {
                if (gen != scanGen) return@Thread
                // Carried-over ports are kept only for games still found; ports of vanished games are
                // dropped.
                val matched = HashMap(ports.filterKeys { k -> found.any { it.absolutePath == k } })
                for (f in found) {
                    // Files without a title id in their name keep only a carried-over port.
                    val id = FolderScanner.titleIdIn(f.name) ?: continue
                    byTitle[id]?.let { matched[f.absolutePath] = it }
                    // putIfAbsent lets the current output dir take precedence over legacy dirs.
                    legacy[id]?.let { matched.putIfAbsent(f.absolutePath, it) }
                }
                // All three are replaced together at the end, so readers never see a new game list
                // with old matches.
                games = found; ports = matched; scanning = false
            }
        }.start()
    }

    /** Synthetic library for testing; records fake status and, for finished ones, a fake port. */
    private fun fakeGames(): List<File> {
        val entries = listOf(
            "塞尔达传说 旷野之息 [0100000000010000]" to GameStatus.DONE,
            "马力欧卡丁车8 豪华版 [0100000000018000]" to GameStatus.NOT_PORTED,
            "集合啦 动物森友会 [0100000000020000]" to GameStatus.DONE,
            "宝可梦 剑 [0100000000030000]" to GameStatus.NOT_PORTED,
            "异度神剑3 [0100000000040000]" to GameStatus.PORTING,
            "密特罗德 生存恐惧 [0100000000050000]" to GameStatus.NOT_PORTED,
            "星之卡比 探索发现 [0100000000060000]" to GameStatus.DONE,
            "火焰纹章 风花雪月 [0100000000070000]" to GameStatus.NOT_PORTED,
            "超级马力欧 奥德赛 [0100000000080000]" to GameStatus.DONE,
            "斯普拉遁3 [0100000000090000]" to GameStatus.NOT_PORTED,
            "塞尔达传说 王国之泪 [0100000000100000]" to GameStatus.DONE,
            "牧场物语 橄榄镇 [0100000000110000]" to GameStatus.NOT_PORTED,
            "怪物猎人 崛起 [0100000000120000]" to GameStatus.NOT_PORTED,
            "桃太郎电铁 [0100000000130000]" to GameStatus.NOT_PORTED,
            "茶杯头 [0100000000140000]" to GameStatus.PORTING,
        )
        return entries.map { (name, status) ->
            val f = File("/sdcard/FakeLibrary/$name.nsp")
            fakeStatus[f.absolutePath] = status
            if (status == GameStatus.DONE) {
                // fake pack layout: host/libdmplay.so + icon.png
                val pack = File("/sdcard/Switch/Ports/$name-data")
                // Recorded only for DONE games, so portOf returns a fake port just for those.
                fakePorts[f.absolutePath] = Ported(pack, File(pack, "host/libdmplay.so"), File(pack, "icon.png"), FolderScanner.titleIdIn(name) ?: "", name)
            }
            f
        }
    }
}
