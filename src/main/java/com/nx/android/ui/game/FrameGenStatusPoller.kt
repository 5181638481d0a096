/*
 * Polls the native frame-generation status into a Compose state every 500 ms while open is true.
 */
package com.nx.android.ui.game

import androidx.compose.runtime.MutableState
import com.nx.android.game.Native
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun CoroutineScope.pollFrameGenStatus(open: Boolean, status: MutableState<String>) {
    while (open) {
        // A failing native call is swallowed, keeping the previous status.
        runCatching { status.value = Native.frameGenStatus() }
        delay(500L)
    }
}
