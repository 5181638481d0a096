/*
 * Holds the Compose-observable state of one port job and its saved history. begin() resets every
 * field and stores the game name under PORT_RUNNING. onLine() parses each output line into stage,
 * progress and result fields, or logs it unchanged. finish() and cancel() go through end(), which
 * clears that pref, adds a Record to history and saves it. attach() reloads history and, if the
 * pref is still set, closes the unfinished run as INTERRUPTED.
 */
package com.nx.android.appstate

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.nx.android.R
import com.nx.android.data.AppLocale
import com.nx.android.data.AppLog
import com.nx.android.data.PrefsStore
import com.nx.android.domain.PortEvents
import org.json.JSONArray
import org.json.JSONObject

/**
 * Port işinin durumu; bu sınıf saf state + tarihçe.
 */
class PortState(
    private val prefs: PrefsStore,
    private val locale: AppLocale,
) {
    enum class Phase { IDLE, RUNNING, DONE, FAILED, CANCELLED, INTERRUPTED }

    var phase by mutableStateOf(Phase.IDLE)
        private set
    var gameFile by mutableStateOf("")
        private set
    var stageOf by mutableStateOf(0)        // aşama N / M
        private set
    var stages by mutableStateOf(0)
        private set
    var stageName by mutableStateOf("")
        private set
    var stageStep by mutableStateOf("")
        private set
    var progress by mutableStateOf(0f)
        private set
    var apkPath by mutableStateOf("")
        private set
    var dataPath by mutableStateOf("")
        private set
    var startedAt by mutableStateOf(0L)
        private set
    var log by mutableStateOf(listOf<String>())
        private set
    /** Kalıcı geçmiş (port.history pref'inden, en fazla 20 kayıt). */
    var history by mutableStateOf(listOf<Record>())
        private set

    val running get() = phase == Phase.RUNNING
    val outPath get() = if (apkPath.isNotEmpty()) apkPath else dataPath

    fun attach() {
        history = loadHistory()
        // A set pref means an earlier run never reached end(), for example because the process
        // died, so it is recorded as interrupted.
        if (prefs.str(PrefsStore.PORT_RUNNING).isNotEmpty()) markInterrupted()
    }

    fun begin(game: String) {
        phase = Phase.RUNNING; gameFile = game
        stageOf = 0; stages = 0; stageName = ""; stageStep = ""; progress = 0f
        apkPath = ""; dataPath = ""; log = emptyList()
        startedAt = System.currentTimeMillis()
        // Stored before any output arrives, so a crash during the run leaves this marker for
        // attach() to find.
        prefs.put(PrefsStore.PORT_RUNNING, game)
        say(locale.str(R.string.port_begin, game))
    }

    /** Bir çıktı satırını state'e uygular; olay değilse satır olduğu gibi log'a geçer. */
    fun onLine(line: String) {
        val ev = PortEvents.parse(line); if (ev == null) { say(line); return }
        when (ev.kind) {
            "progress" -> {
                // A negative fraction means the event carried no progress value, so the last one
                // is kept.
                if (ev.frac >= 0f) progress = ev.frac
                if (ev.name.isNotEmpty()) stageName = ev.name
                // The step is logged only when it changes, so repeated progress events for the
                // same step add no log lines.
                if (ev.step.isNotEmpty() && ev.step != stageStep) { stageStep = ev.step; say("  · $stageName $stageStep") }
            }
            "stage" -> { stageOf = ev.stage; stages = ev.stages; stageName = ev.name; stageStep = ""
                say(locale.str(R.string.port_log_stage, ev.stage, ev.stages, ev.name)) }
            "say" -> say(ev.message)
            "result" -> { apkPath = ev.apk; dataPath = ev.data; progress = 1f }
        }
    }

    fun finish() {
        if (phase != Phase.RUNNING) return
        // Success depends only on whether a result event set an APK or data path.
        end(if (outPath.isNotEmpty()) Phase.DONE else Phase.FAILED)
    }

    fun cancel() { if (phase == Phase.RUNNING) end(Phase.CANCELLED) }

    fun markInterrupted() {
        val g = prefs.str(PrefsStore.PORT_RUNNING); if (g.isEmpty()) return
        end(Phase.INTERRUPTED, g)
    }

    private fun end(p: Phase, gameOverride: String = "") {
        // Elapsed whole seconds, or 0 when no start time is set, as after a restart. For example,
        // 125400 ms elapsed gives 125.
        val dur = if (startedAt > 0) (System.currentTimeMillis() - startedAt) / 1000 else 0
        // After a restart gameFile is empty, so markInterrupted() passes in the name read from the
        // pref.
        val g = gameOverride.ifEmpty { gameFile }
        phase = p; startedAt = 0L
        prefs.put(PrefsStore.PORT_RUNNING, null)
        if (g.isNotEmpty()) {
            // Prefers dataPath and falls back to apkPath through outPath; apkPath is also kept
            // separately as standaloneApk.
            val out = dataPath.ifEmpty { outPath }
            // The start time is rebuilt as now minus the whole seconds, so it is 0 to 999 ms later
            // than the real start, and equals the end time when dur is 0. The newest record goes
            // first, and only 20 are kept.
            history = (listOf(Record(g, p, out, System.currentTimeMillis() - dur * 1000, dur, apkPath)) + history).take(20)
            saveHistory()
        }
        say(
            when (p) {
                Phase.DONE -> locale.str(R.string.port_done_path, outPath)
                Phase.FAILED -> locale.str(R.string.port_failed_no_artifact)
                Phase.CANCELLED -> locale.str(R.string.common_cancelled)
                Phase.INTERRUPTED -> locale.str(R.string.port_interrupted, g)
                else -> return
            }
        )
    }

    fun say(s: String) {
        // Only the newest 400 lines are kept.
        log = (log + s).takeLast(400)
        AppLog.line(s)
    }

    data class Record(
        val game: String,
        val phase: Phase,
        val out: String,
        val startedAt: Long,
        val seconds: Long,
        /** Ayrı standalone APK yolu (yoksa boş). */
        val standaloneApk: String = "",
    )

    /**
     * Any unreadable entry or unknown phase name empties the whole history. "out" falls back to
     * the key "apk".
     */
    private fun loadHistory(): List<Record> = try {
        val a = prefs.array(PrefsStore.PORT_HISTORY)
        (0 until a.length()).map {
            val o = a.getJSONObject(it)
            Record(
                o.getString("game"), Phase.valueOf(o.getString("phase")), o.optString("out", o.optString("apk")),
                o.optLong("startedAt"), o.optLong("seconds"), o.optString("standaloneApk"),
            )
        }
    } catch (_: Exception) { emptyList() }

    private fun saveHistory() {
        val a = JSONArray()
        history.forEach {
            // These keys must match the ones loadHistory() reads.
            a.put(JSONObject().put("game", it.game).put("phase", it.phase.name).put("out", it.out)
                .put("standaloneApk", it.standaloneApk).put("startedAt", it.startedAt).put("seconds", it.seconds))
        }
        prefs.putArray(PrefsStore.PORT_HISTORY, a)
    }
}
