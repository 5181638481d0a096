package com.nx.android.game

import java.util.Locale

/**
 * Backend-agnostic overlay data. [stats] turns sample pairs into fps; [render] is a pure function of a
 * [HudSample] + the pickable [fields], returning the role-tagged [HudLine]s.
 */
object HudData {

    const val PLACEHOLDER = "—"

    // Temperature thresholds (°C): warn at 42, bad at 47.
    const val TEMP_WARN_C = 42f
    const val TEMP_BAD_C = 47f

    /** game fps + presented fps + the per-frame time from a sample pair over [elapsedMs].
     *  No prior sample or no elapsed time -> all null. */
    fun stats(prev: HostSample?, cur: HostSample, elapsedMs: Long): FpsStats {
        // Rates need a previous sample and a positive interval, which also keeps the divisions
        // below away from zero.
        if (prev == null || elapsedMs <= 0) return FpsStats(null, null, null)
        val df = cur.gameFrames - prev.gameFrames
        val dg = cur.genFrames - prev.genFrames
        val ds = cur.spanCount - prev.spanCount
        val dns = cur.spanNs - prev.spanNs
        // Non-positive deltas give null rather than zero or a negative rate. Example: 120 game
        // plus 120 generated frames over 2000 ms give 60 game fps and 120 presented fps.
        val gameFps = if (df > 0) df * 1000.0 / elapsedMs else null
        val presentedFps = if (df + dg > 0) (df + dg) * 1000.0 / elapsedMs else null
        // Frame time averages the span accumulator and ignores elapsedMs: 33,333,334 ns over 2
        // spans is about 16.7 ms.
        val frameMs = if (ds > 0 && dns > 0) (dns / 1e6) / ds else null
        return FpsStats(gameFps, presentedFps, frameMs)
    }

    /**
     * Pure render of a [HudSample] plus the pickable [fields] into the HUD lines, in the enum order
     * (FPS, frame-time, CPU, GPU, RAM, MEM, TEMP, POWER) restricted to [fields]. [fahrenheit] flips TEMP.
     * [engineLabel] is prefixed to the FPS figure while frames are being generated; frame time is then hidden.
     */
    fun render(s: HudSample, fields: Set<HudField>, fahrenheit: Boolean = false, engineLabel: String? = null,
               chargingText: String = "charging"): List<HudLine> {
        val presented = s.presentedFps
        val game = s.gameFps
        // Presented noticeably above game fps means interpolated frames are being shown.
        val generating = presented != null && game != null && presented > game + 0.5
        val line: (HudField) -> HudLine? = { f ->
            when (f) {
                HudField.FPS -> HudLine(
                    game?.let {
                        // Presented fps is shown when known, but with no game fps the line stays a
                        // placeholder even if presented fps exists.
                        val fps = presented ?: it
                        (if (generating && engineLabel != null) "$engineLabel ${fps.toInt()} fps" else "${fps.toInt()} fps")
                    } ?: PLACEHOLDER, HudRole.ACCENT)
                HudField.FRAME_TIME ->
                    if (generating) null
                    else HudLine(s.frameMs?.let { num("%.1f ms", it) } ?: PLACEHOLDER, HudRole.PLAIN)
                HudField.CPU -> HudLine(s.cpuPercent?.let { num("CPU %.0f%%", it) } ?: "CPU —", HudRole.PLAIN)
                HudField.GPU -> HudLine(s.gpuPercent?.let { num("GPU %.0f%%", it) } ?: "GPU —", HudRole.PLAIN)
                HudField.APP_RAM -> HudLine(s.appRamMb?.let { num("RAM %d MB", it) } ?: "RAM —", HudRole.PLAIN)
                HudField.SYS_RAM -> HudLine(
                    if (s.sysRamUsedMb != null && s.sysRamTotalMb != null)
                        num("MEM %.1f/%.1f GB", s.sysRamUsedMb / 1024.0, s.sysRamTotalMb / 1024.0) else "MEM —", HudRole.PLAIN)
                HudField.TEMP -> HudLine(
                    s.tempC?.let { c -> if (fahrenheit) num("%.1f°F", c * 9.0 / 5.0 + 32) else num("%.1f°C", c) } ?: PLACEHOLDER,
                    tempRole(s.tempC))
                // POWER = charging text or battery draw, plus charge level when known.
                // The ACCENT role highlights the charging state.
                HudField.POWER -> {
                    val pct = s.capacity?.let { "$it%" }
                    when {
                        // Charging takes precedence over a known power draw.
                        s.charging -> HudLine(listOfNotNull(chargingText, pct).joinToString(" "), HudRole.ACCENT)
                        s.powerW != null -> HudLine(listOfNotNull(num("%.1f W", s.powerW), pct).joinToString(" "), HudRole.PLAIN)
                        pct != null -> HudLine(pct, HudRole.PLAIN)
                        else -> HudLine(PLACEHOLDER, HudRole.PLAIN)
                    }
                }
            }
        }
        // Iterating the enum, not the set, fixes the line order however fields was built.
        return HudField.entries.filter { it in fields }.mapNotNull(line)
    }

    // Locale-fixed numeric format so decimal separators don't vary with the device locale.
    private fun num(format: String, vararg args: Any?): String = String.format(Locale.ROOT, format, *args)

    /**
     * Thresholds are inclusive: exactly 42 is WARN and exactly 47 is BAD.
     */
    fun tempRole(c: Float?): HudRole = when {
        c == null -> HudRole.PLAIN
        c >= TEMP_BAD_C -> HudRole.BAD
        c >= TEMP_WARN_C -> HudRole.WARN
        else -> HudRole.GOOD
    }
}
