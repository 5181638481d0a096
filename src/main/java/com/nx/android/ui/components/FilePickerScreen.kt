package com.nx.android.ui.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Note
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.nx.android.R
import com.nx.android.ui.theme.NxPalette
import java.io.File

/**
 * Used only when `volumes` is empty and no ancestor of the initial path is a directory.
 */
private val STORAGE_ROOT_FALLBACK = File("/storage/emulated/0")

/**
 * The shared full-screen file/folder picker. It lists the directories and the matching
 * files of the browsed directory, shows a top bar for going up a level and switching
 * storage volumes, and hands confirm/cancel back via callbacks.
 */
@Composable
fun FilePickerScreen(
    req: PickerRequest,
    volumes: List<Pair<String, File>>,
    onPicked: (File) -> Unit,
    onCancel: () -> Unit,
) {
    // The dir currently being browsed — starts at the request's nearest-existing initial.
    // Keyed on the request identity so a fresh request re-seeds the browse location.
    var current by remember(req, volumes) { mutableStateOf(nearestExisting(req.initial, volumes)) }

    // Resolve the directory we are LISTING: the request's initial / a chip root is itself a
    // dir → list it; a file (or a missing path the caller couldn't resolve) → list its
    // parent so the grid shows siblings and the highlighted current tile is well-defined.
    val currentIsDir = remember(current) { current.isDirectory }
    // Selecting a file keeps its siblings listed. A file with no parent lists itself, which yields
    // no children.
    val browsed = remember(current, currentIsDir) { if (currentIsDir) current else current.parentFile ?: current }
    // `listFiles` returns null for an unreadable path or a non-directory, so the grid falls back
    // to the empty label.
    val children = remember(browsed) { browsed.listFiles()?.toList() ?: emptyList() }
    val entries = remember(children, req.mode, req.extensions) { buildEntries(children, req.mode, req.extensions) }

    // The volume chip prefix `current` falls under (for the top-bar label).
    val currentVolume = volumes.firstOrNull { current.path == it.second.path || current.path.startsWith(it.second.path + "/") }
    val atVolumeRoot = currentVolume != null && current.path == currentVolume.second.path
    // A folder picker confirms the browsed directory; a file picker only once a file is selected.
    val canConfirm = if (req.mode == PickerMode.FILE) !currentIsDir else currentIsDir

    // A back press cancels the picker.
    BackHandler { onCancel() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(NxPalette.background),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        PickerTopBar(
            title = req.title,
            current = current,
            volumes = volumes,
            // With a file picked, Up leaves the listed directory, except at a volume root.
            onUp = { current = (if (currentIsDir || atVolumeRoot(browsed, volumes)) current else browsed).parentFile ?: currentVolume?.second ?: current },
            onVolume = { current = it },
        )
        // Weight makes the grid take the leftover height, which keeps the button row pinned at the
        // bottom.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            when {
                // The order of these checks matters. An empty or unreadable directory shows "no
                // files". A directory that has files but no listed entries can only happen in FILE
                // mode, where non-matching files are filtered out.
                children.isEmpty() -> PickerEmpty(stringResource(R.string.picker_no_files))
                entries.isEmpty() -> PickerEmpty(stringResource(R.string.picker_no_game_files))
                else -> LazyVerticalGrid(
                    columns = GridCells.Adaptive(minSize = 160.dp),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Tapping a directory sets `current` to it and lists its contents. Tapping a
                    // file sets `current` to that file, which keeps the same listing and marks the
                    // tile as picked.
                    items(entries) { entry ->
                        PickerTile(
                            label = entry.file.name,
                            directory = entry.isDirectory,
                            actionable = entry.actionable,
                            picked = !currentIsDir && entry.file.path == current.path,
                            onClick = { current = entry.file },
                        )
                    }
                }
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Pushes Cancel and confirm to the trailing edge.
            Spacer(Modifier.weight(1f))
            QuietButton(
                label = stringResource(R.string.common_cancel),
                onClick = onCancel,
                modifier = Modifier.heightIn(min = 48.dp),
            )
            // In folder mode this returns the browsed directory. In FILE mode it returns the
            // selected file, and the button is enabled only then.
            CapsuleButton(
                label = stringResource(if (req.mode == PickerMode.FILE) R.string.picker_pick_file else R.string.picker_pick_folder),
                onClick = { onPicked(current) },
                enabled = canConfirm,
                modifier = Modifier.heightIn(min = 48.dp),
            )
        }
    }
}

/** The top bar: round back (up a level) · the title and browsed [current] path · a
 * storage-volume switcher when more than one volume exists. */
@Composable
private fun PickerTopBar(
    title: String,
    current: File,
    volumes: List<Pair<String, File>>,
    onUp: () -> Unit,
    onVolume: (File) -> Unit,
) {
    // Recomputed with the same rule as the screen so the chip label matches the selected menu
    // entry.
    val currentVolume = volumes.firstOrNull { current.path == it.second.path || current.path.startsWith(it.second.path + "/") }
    var volumeMenu by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(50))
                .background(NxPalette.surface)
                .clickable(enabled = !atVolumeRoot(current, volumes), onClick = onUp),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.picker_up),
                modifier = Modifier.size(22.dp),
                tint = if (atVolumeRoot(current, volumes)) NxPalette.unbuilt else MaterialTheme.colorScheme.onBackground,
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground)
            Text(
                current.path,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The switcher is hidden when there are zero or one volumes, since there is nothing to
        // switch to.
        if (volumes.size > 1) {
            Box {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(NxPalette.surface)
                        .clickable(onClick = { volumeMenu = true })
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = currentVolume?.first ?: stringResource(R.string.picker_section_storage),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onBackground,
                    )
                    Icon(
                        imageVector = Icons.Filled.ArrowDropDown,
                        contentDescription = stringResource(R.string.picker_switch_volume),
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.onBackground,
                    )
                }
                DropdownMenu(expanded = volumeMenu, onDismissRequest = { volumeMenu = false }) {
                    volumes.forEach { (label, volume) ->
                        val selected = current.path == volume.path || current.path.startsWith(volume.path + "/")
                        DropdownMenuItem(
                            text = {
                                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    if (selected) {
                                        Icon(
                                            imageVector = Icons.Filled.Check,
                                            contentDescription = null,
                                            modifier = Modifier.size(16.dp),
                                            tint = NxPalette.ready,
                                        )
                                    }
                                    Text(label, color = if (selected) NxPalette.cream else MaterialTheme.colorScheme.onBackground)
                                }
                            },
                            onClick = {
                                volumeMenu = false
                                onVolume(volume)
                            },
                        )
                    }
                }
            }
        }
    }
}

/** Whether [current] is exactly a volume root (the Up chip can't go higher). */
private fun atVolumeRoot(current: File, volumes: List<Pair<String, File>>): Boolean =
    volumes.any { current.path == it.second.path }

/** One picker grid tile: folder/file glyph + name. Actionable entries are cream and
 * tappable; non-actionable ones unbuilt-dim and inert. [picked] adds a check mark. */
@Composable
private fun PickerTile(
    label: String,
    directory: Boolean,
    actionable: Boolean,
    picked: Boolean,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(NxPalette.surface)
            .clickable(enabled = actionable, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Icon(
                imageVector = pickerIcon(directory),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (actionable) NxPalette.cream else NxPalette.unbuilt,
            )
            if (picked) {
                Spacer(Modifier.width(6.dp))
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = NxPalette.ready,
                )
            }
        }
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
            color = if (actionable) MaterialTheme.colorScheme.onBackground else NxPalette.unbuilt,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** A centred empty label under the topbar. */
@Composable
private fun PickerEmpty(text: String) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, style = MaterialTheme.typography.bodyMedium, color = NxPalette.unbuilt)
    }
}

/** The drawn Material glyph for dir/file: a folder icon vs a generic note icon. */
private fun pickerIcon(directory: Boolean): ImageVector =
    if (directory) Icons.Filled.Folder else Icons.Filled.Note

/**
 * In FILE mode, files whose extension does not match are dropped entirely. In folder mode, every
 * file is kept but is shown dimmed and cannot be tapped. Directories are always tappable.
 */
private fun buildEntries(children: List<File>, mode: PickerMode, extensions: Set<String>): List<PickerEntry> =
    children.mapNotNull { child ->
        if (child.isDirectory) {
            PickerEntry(child, isDirectory = true, actionable = true)
        } else if (mode == PickerMode.FILE) {
            if (matchesExtension(child.name, extensions)) PickerEntry(child, isDirectory = false, actionable = true) else null
        } else {
            PickerEntry(child, isDirectory = false, actionable = false)
        }
    }.sortedWith(
        compareBy(
            { it.file.name.startsWith(".") },
            { !it.isDirectory },
            { it.file.name.lowercase() },
        ),
    )

/**
 * The display filter: a file is selectable if [name]'s extension matches any of
 * [extensions] (case-insensitive, leading dot and surrounding whitespace ignored).
 * An empty [extensions] set matches everything.
 */
private fun matchesExtension(name: String, extensions: Set<String>): Boolean {
    if (extensions.isEmpty()) return true
    val lower = name.lowercase()
    return extensions.any { ext ->
        val e = ext.trim().removePrefix(".").lowercase()
        // Compares the suffix with its dot, so an entry of "tar.gz" matches "x.tar.gz". Example: "
        // .ISO " becomes "iso", which matches "Game.iso". A blank entry or a bare "." becomes "",
        // which matches only names ending in ".".
        lower.endsWith(".$e")
    }
}

/**
 * Walk up [dir] until a real directory is found; if it lies under a known volume, use it.
 * Otherwise fall through to the first volume root, then the found directory, then the
 * default storage root. Pure given [volumes] (no real probing).
 */
fun nearestExisting(dir: File?, volumes: List<Pair<String, File>>): File {
    val roots = volumes.map { it.second }
    var d: File? = dir
    // Climb to the nearest ancestor that is a directory. If none exists, such as a relative path
    // whose parents never resolve, `d` ends up null.
    while (d != null && !d.isDirectory) d = d.parentFile
    val found = d
    // Match a volume only on a whole path segment: with a root of /storage/emulated/0,
    // /storage/emulated/0/Games counts but /storage/emulated/01 does not.
    if (found != null && (roots.any { found.path == it.path || found.path.startsWith(it.path + "/") })) return found
    // A directory outside every volume is used only when there are no volumes at all. Otherwise
    // the first volume root wins. With no volumes and no existing ancestor, the fallback root is
    // returned.
    return roots.firstOrNull() ?: found ?: STORAGE_ROOT_FALLBACK
}
