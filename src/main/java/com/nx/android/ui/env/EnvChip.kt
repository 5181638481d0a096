/*
 * Draws a pill-shaped, clickable chip that shows an environment check state as a colored dot
 * followed by a one-line localized label; the caller supplies the state and the click handler.
 */
package com.nx.android.ui.env

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.nx.android.R
import com.nx.android.domain.EnvCheck
import com.nx.android.ui.theme.NxPalette

@Composable
fun EnvChip(chip: EnvCheck.Chip, onClick: () -> Unit) {
    // The when is used as a value, so it must cover every chip state; each state maps to a label
    // and a dot color from the palette.
    val (label, dot) = when (chip) {
        EnvCheck.Chip.CHECKING -> stringResource(R.string.env_chip_checking) to NxPalette.unbuilt
        EnvCheck.Chip.READY -> stringResource(R.string.env_chip_ready) to NxPalette.ready
        EnvCheck.Chip.NOT_READY -> stringResource(R.string.env_chip_not_ready) to NxPalette.danger
    }
    // Clip comes before clickable and background so the ripple and translucent fill stay inside
    // the rounded shape; padding comes last so it insets only the content, and the 48dp minimum
    // height keeps the touch target tall.
    Row(
        Modifier
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(percent = 50))
            .clickable(onClick = onClick)
            .background(Color.White.copy(alpha = .10f))
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // An 8dp square with 4dp corners renders as a circle.
        Box(Modifier.size(8.dp).clip(RoundedCornerShape(4.dp)).background(dot))
        Spacer(Modifier.width(8.dp))
        Text(label, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
    }
}
