/*
 * Draws the filled down-arrow icon at a fixed 18dp size.
 */
package com.nx.android.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ArrowDownIcon() {
    // A null content description marks the icon as decorative for accessibility services.
    Icon(Icons.Filled.KeyboardArrowDown, null, Modifier.size(18.dp))
}
