/*
 * Holds observable environment and doctor-report state whose setters are private, so only refresh
 * and runDoctor change it. refresh synchronously derives keysOk and the chip from env and prefs.
 * runDoctor passes the keysPath from the last refresh, which stays empty until refresh runs.
 */
package com.nx.android.ui.env

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.nx.android.data.AppLocale
import com.nx.android.data.AppLog
import com.nx.android.data.Env
import com.nx.android.data.PortRunner
import com.nx.android.data.PrefsStore
import com.nx.android.domain.DoctorOutput
import com.nx.android.domain.EnvCheck
import java.io.File

// Env readiness and the doctor report.
class EnvCheckState(
    private val env: Env,
    private val prefs: PrefsStore,
    private val locale: AppLocale,
) {
    // Runtime/keys status.
    var envReady by mutableStateOf(false)
        private set
    var keysPath by mutableStateOf("")
        private set
    var keysOk by mutableStateOf(false)
        private set
    var known by mutableStateOf(false)
        private set
    var chip by mutableStateOf(EnvCheck.Chip.CHECKING)
        private set

    // Doctor report.
    var running by mutableStateOf(false)
        private set
    var checked by mutableStateOf(false)
        private set
    var rows by mutableStateOf<List<EnvCheck.Row>>(emptyList())
        private set
    var noOutput by mutableStateOf(false)
        private set

    fun refresh() {
        envReady = env.ready
        keysPath = prefs.keys
        // A blank path counts as missing without touching the filesystem; otherwise it must name
        // an existing regular file.
        keysOk = keysPath.isNotBlank() && File(keysPath).isFile
        known = true
        chip = EnvCheck.chip(envReady, keysOk)
    }

    // Collects the doctor output and parses it into rows once it finishes.
    fun runDoctor() {
        // Ignores a second request while a doctor run is in flight.
        if (running) return
        running = true
        checked = false
        noOutput = false
        // Clears the previous result so stale rows don't show during the run.
        rows = emptyList()
        val out = StringBuilder()
        // Each output line is buffered for parsing and also sent to the app log.
        PortRunner(env, locale, { line -> out.appendLine(line); AppLog.line(line) })
            .doctor(keysPath, true) {
                running = false
                val json = DoctorOutput.rows(out.toString())
                // An unparseable output sets noOutput and leaves rows empty.
                if (json == null) {
                    noOutput = true
                } else {
                    rows = EnvCheck.rows(json)
                }
                checked = true
            }
    }
}
