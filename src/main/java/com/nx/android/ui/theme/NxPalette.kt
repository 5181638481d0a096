package com.nx.android.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Shared color constants for the app theme.
 */
object NxPalette {
    /** Page background. */
    val background = Color(0xFF0C1017)

    /** Surface, for panels and cards. */
    val surface = Color(0xFF181D27)

    /** Cream text. */
    val cream = Color(0xFFE9EFF9)

    /** Brand color. */
    val brand = Color(0xFFFF625A)

    /** Ready, green. */
    val ready = Color(0xFF40D678)

    /** Building, amber. */
    val building = Color(0xFFFFC73D)

    /** Unbuilt, muted grey. */
    val unbuilt = Color(0xFF9BAABD)

    /** Danger, red. */
    val danger = Color(0xFFFF6B66)
}
