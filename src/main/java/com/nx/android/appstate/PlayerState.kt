package com.nx.android.appstate

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Tracks whether a launched game is still running, polling [alive] every [pollMs] ms, and clears the
 *  state once it reports the game has gone. */
class PlayerState(private val alive: () -> Boolean, private val pollMs: Long = 2000) {
    var running by mutableStateOf(false); private set
    var titleId by mutableStateOf(""); private set
    var name by mutableStateOf(""); private set

    fun start(id: String, gameName: String) {
        titleId = id; name = gameName
        // The title and name update even when a game is already running, but no second watcher
        // thread starts.
        if (running) return
        running = true
        watch()
    }

    /**
     * The watcher loop exits after its current sleep once this clears `running`.
     */
    fun stop() { running = false; titleId = ""; name = "" }

    private fun watch() = Thread {
        while (running) {
            // The first liveness check happens only after a full pollMs has passed.
            Thread.sleep(pollMs)
            // Re-check `running`: Stop may have fired in the sleep window, so we must not revive it.
            if (running && !alive()) { running = false; titleId = ""; name = "" }
        }
    }.start()
}
