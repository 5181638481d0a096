package com.nx.android.game

/** One poll's game / presented fps and the per-frame time. [presentedFps]
 *  counts interpolated frames on top of [gameFps]. */
data class FpsStats(val gameFps: Double?, val presentedFps: Double?, val frameMs: Double?)
