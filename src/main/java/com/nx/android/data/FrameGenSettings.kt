/*
 * Stores one title's frame-generation knobs as four preference keys under a lowercased-title-id
 * prefix, clamping them on both load and save.
 */
package com.nx.android.data

/**
 * Reads/writes a title's frame-gen settings to [PrefsStore]
 * —namespaced by title id, falling back to fixed defaults.
 */
class FrameGenSettings(private val prefs: PrefsStore, private val titleId: String) {
    private val base = "fg." + titleId.lowercase()

    /**
     * Missing or non-numeric strings default to mult 2, target 0 and flow 0 before clamping; a
     * stored target of -5 loads as 0.
     */
    fun load(): FrameGenKnobs = FrameGenKnobs(
        on = prefs.bool("$base.on"),
        mult = FrameGenKnobs.clampMult(prefs.str("$base.mult")?.toIntOrNull() ?: 2),
        target = (prefs.str("$base.target")?.toIntOrNull() ?: 0).coerceAtLeast(0),
        flow = FrameGenKnobs.clampFlow(prefs.str("$base.flow")?.toIntOrNull() ?: 0),
    )

    fun save(k: FrameGenKnobs) {
        prefs.put("$base.on", k.on)
        prefs.put("$base.mult", FrameGenKnobs.clampMult(k.mult).toString())
        prefs.put("$base.target", k.target.coerceAtLeast(0).toString())
        prefs.put("$base.flow", FrameGenKnobs.clampFlow(k.flow).toString())
    }
}
