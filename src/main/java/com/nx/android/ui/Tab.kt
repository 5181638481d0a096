/*
 * Lists the three navigation destinations, each pairing a string resource for its label with a
 * Material filled icon.
 */
package com.nx.android.ui

import androidx.annotation.StringRes
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SportsEsports
import androidx.compose.ui.graphics.vector.ImageVector
import com.nx.android.R

/** The navigation destinations. */
enum class Tab(@StringRes val label: Int, val icon: ImageVector) {
    /**
     * Declaration order fixes each entry's ordinal and its place in Tab.entries, so reordering
     * these lines changes both.
     */
    LIBRARY(R.string.app_tab_library, Icons.Filled.SportsEsports),
    BUILDS(R.string.app_tab_builds, Icons.Filled.Inventory2),
    SETTINGS(R.string.app_tab_settings, Icons.Filled.Settings)
}
