package com.nx.android.ui.library

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.nx.android.appstate.LibraryState
import com.nx.android.appstate.PortState
import com.nx.android.data.GameIcon
import com.nx.android.ui.theme.NxPalette
import java.io.File

/**
 * The app's backdrop: the [hero] game's icon, blurred and faded into the page colour; plain page
 * colour when there is no hero or it has no icon. Re-read when a port ends, which may bring the icon.
 */
@Composable
fun HeroBackground(lib: LibraryState, port: PortState, hero: File?) {
    val icon = hero?.let { lib.portOf(it)?.icon }
    val img = remember(icon?.path, port.phase) { icon?.let { GameIcon.decode(it.path, 512)?.asImageBitmap() } }
    Box(Modifier.fillMaxSize().background(NxPalette.background), contentAlignment = Alignment.Center) {
        if (img != null) {
            Image(img, null, Modifier.fillMaxSize().blur(24.dp).alpha(0.35f), contentScale = ContentScale.Crop)
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(NxPalette.background.copy(alpha = 0.2f), NxPalette.background))))
        }
    }
}
