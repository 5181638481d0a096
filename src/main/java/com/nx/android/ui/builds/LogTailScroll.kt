package com.nx.android.ui.builds

import androidx.compose.foundation.ScrollState

// Auto-scroll to the newest line of the log. scrollTo clamps to the real
// maxValue, so overshooting with the log's size lands at the end.
internal suspend fun scrollLogToEnd(scroll: ScrollState, log: List<String>) {
    // Each line counts as 1000 px, so 40 lines target 40000, clamped to maxValue. An empty log
    // targets 0, the top.
    scroll.scrollTo(log.size * 1000)
}
