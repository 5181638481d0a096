package com.nx.android.game

/** One snapshot of all HUD metrics. Null = unknown. */
data class HudSample(
    val gameFps: Double? = null,
    val presentedFps: Double? = null,
    val frameMs: Double? = null,
    val cpuPercent: Float? = null,
    val gpuPercent: Float? = null,
    val appRamMb: Long? = null,
    val sysRamUsedMb: Long? = null,
    val sysRamTotalMb: Long? = null,
    val tempC: Float? = null,
    val powerW: Float? = null,
    // battery charge percentage
    val capacity: Int? = null,
    val charging: Boolean = false,
)
