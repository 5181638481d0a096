package com.nx.android.appstate

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.nx.android.data.AppVersion
import com.nx.android.data.UpdateChecker
import com.nx.android.domain.UpdateFeed
import com.nx.android.domain.UpdateVersion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Holds the state of the update check. Both the quiet
 * background check and the manual check run through here,
 * so every reader sees the same result.
 */
class UpdateState(private val context: Context) {

    /**
     * Where the work stands.
     */
    enum class Phase { IDLE, CHECKING, UP_TO_DATE, AVAILABLE, FAILED }

    var phase by mutableStateOf(Phase.IDLE)
        private set
    var latest by mutableStateOf("")
        private set
    var mine by mutableStateOf("")
        private set
    var notes by mutableStateOf("")
        private set
    var later by mutableStateOf(false)
        private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var checked = false

    fun checkQuietly() {
        // Only the first quiet check per instance runs; checkNow has no such guard, so manual
        // checks can repeat.
        if (checked) return
        checked = true
        scope.launch { run(auto = true) }
    }

    fun checkNow() {
        scope.launch { run(auto = false) }
    }

    fun postpone() {
        later = true
    }

    private suspend fun run(auto: Boolean) {
        phase = Phase.CHECKING
        val tag = UpdateChecker.latestTag().getOrElse {
            // An automatic check failing must be invisible;
            // a manual check must answer.
            phase = if (auto) Phase.IDLE else Phase.FAILED
            return
        }
        val release = UpdateVersion.parse(tag)
        val mineRaw = AppVersion.of(context)
        val mineVer = UpdateVersion.parseOwn(mineRaw)

        // A tag or own version that does not parse counts as up to date rather than as a failure.
        if (release == null || mineVer == null ||
            release <= mineVer) {
            phase = Phase.UP_TO_DATE
            latest = ""
            notes = ""
            return
        }

        // These values are written before phase, so they are already in place when phase turns
        // AVAILABLE.
        latest = release.toString()
        mine = mineRaw
        notes = ""
        // Cleared so that a release found now is offered even if an earlier one was postponed.
        later = false
        phase = Phase.AVAILABLE

        // The notes come from the release feed, fetched on
        // their own, so they never hold up the result; they
        // are only applied if the release is still current.
        scope.launch {
            val text = notesOf(tag)
            if (latest == release.toString()) notes = text
        }
    }

    private suspend fun notesOf(tag: String): String {
        // A failed feed fetch or a tag without an entry gives empty notes, never an error.
        val feed = UpdateChecker.releaseFeed().getOrNull() ?: return ""
        return UpdateFeed.notes(feed, tag) ?: ""
    }
}
