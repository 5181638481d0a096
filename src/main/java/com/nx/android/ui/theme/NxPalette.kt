package com.nx.android.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Shared color constants for the app theme.
 */
object NxPalette {
    /** Page background. */
    val Background = Color(0xFF0C1017)

    /** Surface, for panels and cards. */
    val Surface = Color(0xFF181D27)

    /** Cream text. */
    val Cream = Color(0xFFE9EFF9)

    /** Brand color. */
    val Brand = Color(0xFFFF625A)

    /** Ready, green. */
    val Ready = Color(0xFF40D678)

    /** Building, amber. */
    val Building = Color(0xFFFFC73D)

    /** Unbuilt, muted grey. */
    val Unbuilt = Color(0xFF9BAABD)

    /** Danger, red. */
    val Danger = Color(0xFFFF6B66)
}
