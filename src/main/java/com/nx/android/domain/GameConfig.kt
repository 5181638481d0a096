package com.nx.android.domain

/** Per-game config overrides with their defaults. */
data class GameConfig(
    val touch: Boolean = false,
    val fps60: Boolean = false,
    val experimental: Boolean = false,
    // -1 when unset.
    val aliasHeadroom: Int = ALIAS_AUTO,
    // Vulkan driver id for this title, or "" for no override.
    val vulkanDriver: String = "",
)
