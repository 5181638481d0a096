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
    /** Bumped by each watcher start, so a watcher left from an earlier game ends. */
    @Volatile private var watcher = 0

    fun start(id: String, gameName: String) {
        titleId = id; name = gameName
        // The title and name update even when a game is already running, but no second watcher
        // thread starts.
        if (running) return
        running = true
        watch(++watcher)
    }

    /**
     * The watcher loop exits after its current sleep once this clears `running`, or once a later
     * [start] has begun another watcher.
     */
    fun stop() { running = false; titleId = ""; name = "" }

    private fun watch(gen: Int) = Thread {
        while (running && gen == watcher) {
            // The first liveness check happens only after a full pollMs has passed.
            Thread.sleep(pollMs)
            // Re-check `running`: Stop may have fired in the sleep window, so we must not revive it.
            if (running && gen == watcher && !alive()) { running = false; titleId = ""; name = "" }
        }
    }.start()
}
