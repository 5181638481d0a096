package com.nx.android.game

/** Which color role a HUD line paints with. */
enum class HudRole { PLAIN, ACCENT, GOOD, WARN, BAD }
