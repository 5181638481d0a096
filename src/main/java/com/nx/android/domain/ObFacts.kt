package com.nx.android.domain

/**
 * Faits vérifiables à un instant T : la barrière est l'état réel,
 * jamais un drapeau persisté.
 */
data class ObFacts(
    val storageOk: Boolean,
    val freeGB: Long,
    val neededGB: Long,
    val envReady: Boolean,
    val keysPath: String,
    val keysOk: Boolean,     // clefs valides déjà présentes
    val keysSkipped: Boolean // étape clefs passée volontairement
)
