package com.nx.android.game

/** A rendered HUD metric line tagged with its color role — the pure, theme-free output of
 *  [HudData.render]. */
data class HudLine(val text: String, val role: HudRole)
