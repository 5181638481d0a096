/*
 * Shows the game library. With no games there is an empty-state prompt to add a file; otherwise a
 * hero block for one game sits above a horizontal row of tiles. The game list comes from
 * lib.visible() on each recomposition, and the hero is the game at lib.heroIndex, or the first
 * game when that index is out of range. Tapping a tile calls selectHero and sets lib.selected,
 * while Manage only sets lib.selected. Adding a game opens FilePickerScreen over everything when
 * storage access is granted, and the picked file is passed to lib.registerExtra.
 */
package com.nx.android.ui.library

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.nx.android.R
import com.nx.android.appstate.LibraryState
import com.nx.android.appstate.PlayerState
import com.nx.android.appstate.PortState
import com.nx.android.data.GameIcon
import com.nx.android.data.StorageVolumes
import com.nx.android.domain.FolderScanner
import com.nx.android.domain.GAME_FILE_EXTENSIONS
import com.nx.android.domain.GameStatus
import com.nx.android.ui.AppActions
import com.nx.android.ui.LocalAppLocale
import com.nx.android.ui.components.CapsuleButton
import com.nx.android.ui.components.FilePickerScreen
import com.nx.android.ui.components.Hint
import com.nx.android.ui.components.PickerMode
import com.nx.android.ui.components.PickerRequest
import com.nx.android.ui.components.QuietButton
import com.nx.android.ui.components.StatusDot
import com.nx.android.ui.theme.NxPalette
import java.io.File

/**
 * The Library tab: the hero game (label, status, run, manage) above a row of game tiles; tapping a
 * tile makes it the hero and opens its [ConfigPanel] (lib.selected). Game files are added with the
 * picker and registered as extras. Scans once when first shown.
 */
@Composable
fun LibraryScreen(
    lib: LibraryState,
    port: PortState,
    player: PlayerState,
    actions: AppActions,
    goBuilds: () -> Unit,
) {
    // Used for the picker's title and for building the volume list, which are not composable
    // calls.
    val l = LocalAppLocale.current
    val ctx = LocalContext.current
    // True while the file picker overlay is shown.
    var picking by remember { mutableStateOf(false) }
    // Keyed on Unit, so it rescans once each time this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { lib.rescan() }
    // Without storage access the picker would list nothing, so ask for it instead.
    val add = { if (actions.storageOk()) picking = true else actions.onAskStorage() }
    // Read on every recomposition, so adding or removing a game rebuilds the tiles.
    val games = lib.visible()

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (games.isEmpty()) {
            Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally) {
                Text(stringResource(R.string.lib_empty_title), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                LibraryParts.emptyHint()
                CapsuleButton(stringResource(R.string.builds_choose_game_file), add)
            }
        } else {
            // A stale index falls back to the first game. For example, a heroIndex of 3 with only
            // 2 games shows games[0].
            val hero = games.getOrNull(lib.heroIndex) ?: games[0]
            val ported = lib.portOf(hero)
            val status = lib.statusOf(hero)
            Column(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The weighted spacer pushes the hero text and the tile row to the bottom of the
                // screen.
                Spacer(Modifier.weight(1f))
                Text(FolderScanner.labelFor(hero, ported), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                StatusLine(status)
                // Names whatever game is running, which may not be the hero.
                if (player.running) Hint(stringResource(R.string.lib_game_running, player.name))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Run appears only for a finished port with a record; every other state offers
                    // only Manage.
                    if (status == GameStatus.DONE && ported != null)
                        CapsuleButton(stringResource(R.string.common_run), { actions.onRun(ported.pack, FolderScanner.labelFor(hero, ported)) })
                    // Opens the panel for the hero without changing which game is the hero.
                    QuietButton(stringResource(R.string.lib_manage), { lib.selected = hero })
                }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    itemsIndexed(games) { i, f ->
                        val p = lib.portOf(f)
                        // A tile tap makes that game the hero (given its index and the list size)
                        // and opens its panel in the same step.
                        Column(Modifier.width(120.dp).clickable { lib.selectHero(i, games.size); lib.selected = f },
                            verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Box(contentAlignment = Alignment.TopEnd) {
                                GameTile(p?.icon, 120.dp)
                                // The status dot sits in the tile's top-right corner.
                                StatusDot(statusColor(lib.statusOf(f)), Modifier.padding(6.dp))
                            }
                            Text(FolderScanner.labelFor(f, p), maxLines = 1, style = MaterialTheme.typography.bodySmall,
                                fontWeight = if (f == hero) FontWeight.Bold else FontWeight.Normal)
                        }
                    }
                    // The add button always comes last in the row.
                    item { QuietButton(stringResource(R.string.builds_choose_game_file), add) }
                }
            }
        }
        // The picker is drawn last, so it covers the library while open.
        if (picking) {
            // The volume list is rebuilt when the locale mode changes, since its labels come from
            // l.
            val volumes = remember(ctx, l.mode) { StorageVolumes.list(ctx, l) }
            // remember with no keys keeps one request while the picker stays open; closing it
            // drops the request, and the next opening builds a new one. A null start dir is
            // passed, and each picked file is registered as an extra game.
            val req = remember { PickerRequest(PickerMode.FILE, GAME_FILE_EXTENSIONS, null, l.str(R.string.builds_choose_game_file)) { lib.registerExtra(it) } }
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)), contentAlignment = Alignment.TopStart) {
                // Both callbacks hide the picker first; only a pick forwards the file to the
                // request.
                FilePickerScreen(req, volumes, { picking = false; req.onPicked(it) }, { picking = false })
            }
        }
    }
}

/** Status light and its word: not ported, porting or done. */
@Composable
internal fun StatusLine(status: GameStatus) {
    // Shared by the hero block and the config panel.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        StatusDot(statusColor(status))
        // The when has no else, so adding a GameStatus value forces a text to be added here.
        Text(stringResource(when (status) {
            GameStatus.NOT_PORTED -> R.string.common_not_ported
            GameStatus.PORTING -> R.string.common_porting
            GameStatus.DONE -> R.string.common_done
        }), style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Gives the same colour to the status dots on tiles and in StatusLine.
 */
internal fun statusColor(status: GameStatus): Color = when (status) {
    GameStatus.NOT_PORTED -> NxPalette.unbuilt
    GameStatus.PORTING -> NxPalette.building
    GameStatus.DONE -> NxPalette.ready
}

/** A game's icon (decoded with [GameIcon]), or a plain placeholder square without one. */
@Composable
internal fun GameTile(icon: File?, size: Dp) {
    // Keyed on the path, so a new image written at the same path is not picked up until the path
    // changes or the tile leaves composition. A null decode falls back to the placeholder square.
    val img = remember(icon?.path) { icon?.let { GameIcon.decode(it.path, 256)?.asImageBitmap() } }
    val shape = RoundedCornerShape(14.dp)
    if (img != null) Image(img, null, Modifier.size(size).clip(shape), contentScale = ContentScale.Crop)
    else Box(Modifier.size(size).clip(shape).background(NxPalette.surface))
}
