package com.nx.android.domain

/**
 * Événement émis par le moteur : une ligne JSON par étape.
 * `frac` vaut -1 si absent ; champs à "" si hors contexte.
 */
data class PortEvent(
    val kind: String,
    val message: String,
    val stage: Int,
    val stages: Int,
    val name: String,
    val step: String,
    val frac: Float,
    val apk: String,
    val data: String,
    val pkg: String
)
