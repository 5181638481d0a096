package com.nx.android.game

/** Raw HUD telemetry (NOT deltas): cumulative frame counts + the rolling frame-span accumulator
 *  + the display's per-frame time. Two samples give the fps and ms/frame via [HudData.stats]. */
data class HostSample(
    val gameFrames: Long,   // real frames produced by the game
    val genFrames: Long,    // interpolated frames inserted between them
    val spanNs: Long,       // summed frame-span time (ns)
    val spanCount: Long,    // number of span intervals summed
    val refreshNs: Long,    // display's per-frame time (ns)
)
