package com.nx.android.domain

import java.io.File

/** A ported install as the Library sees it. */
data class Ported(
    val pack: File,
    val host: File,
    val icon: File?,
    val titleId: String,
    val name: String = "",
    val status: String = "",
    /** Which guest frontend the recorded [host] targets. */
    val hostFront: String = "",
    /** Recorded display choice; "" = no stored choice (a legacy install). */
    val display: String = "",
) {
    /** True unless this port targets the `player-hud` frontend. */
    val needsRePort: Boolean
        get() = hostFront != FolderScanner.HOST_FRONT
}
