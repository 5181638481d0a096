package com.nx.android.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** The app's dark material3 scheme, built from [NxPalette]. */
@Composable
fun NxTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = NxPalette.brand,
            onPrimary = NxPalette.background,
            secondary = NxPalette.ready,
            tertiary = NxPalette.building,
            background = NxPalette.background,
            onBackground = NxPalette.cream,
            surface = NxPalette.surface,
            onSurface = NxPalette.cream,
            onSurfaceVariant = NxPalette.unbuilt,
            error = NxPalette.danger,
        ),
    ) { CompositionLocalProvider(LocalContentColor provides NxPalette.cream, content = content) }
}

/** A rounded, translucent panel over the backdrop. */
@Composable
fun GlassSheet(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(18.dp)
    Box(
        modifier.clip(shape).background(NxPalette.surface.copy(alpha = 0.92f))
            .border(1.dp, NxPalette.cream.copy(alpha = 0.08f), shape),
        contentAlignment = Alignment.TopStart,
    ) { content() }
}
