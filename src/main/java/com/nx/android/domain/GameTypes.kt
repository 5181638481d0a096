package com.nx.android.domain

/** Valeur d'alias signifiant le choix automatique. */
const val ALIAS_AUTO = -1

/** Extensions reconnues comme fichiers de jeu. */
val GAME_FILE_EXTENSIONS = setOf("nsp", "xci", "nsz", "xcz")
