/*
 * Draws a side sheet for one game file where the user edits its port config, starts or stops play,
 * sets the pack's language and driver, moves saves in and out, shares the runtime log and deletes
 * the artifact. Game, port and player facts are read again from LibraryState and PlayerState on
 * each recomposition. The panel itself holds only the shown config, the language/driver pair, a
 * save-list counter and at most one pending Confirm. Import, restore and delete go through that
 * Confirm: a button sets it, the overlay at the end shows it, and OK clears it before running
 * onYes. Import and restore back up the live saves into the pack first, swap the new tree in, then
 * bump the counter so the save and backup lists are read again.
 */
package com.nx.android.ui.library

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.nx.android.R
import com.nx.android.appstate.LibraryState
import com.nx.android.appstate.PlayerState
import com.nx.android.appstate.PortState
import com.nx.android.data.Drivers
import com.nx.android.data.GameLog
import com.nx.android.data.SaveBackup
import com.nx.android.domain.FolderScanner
import com.nx.android.domain.GameStatus
import com.nx.android.domain.PackEnv
import com.nx.android.ui.AppActions
import com.nx.android.ui.LocalAppLocale
import com.nx.android.ui.components.CapsuleButton
import com.nx.android.ui.components.Hint
import com.nx.android.ui.components.PickerMode
import com.nx.android.ui.components.PickerRequest
import com.nx.android.ui.components.QuietButton
import com.nx.android.ui.components.SwitchRow
import com.nx.android.ui.failureText
import com.nx.android.ui.theme.GlassSheet
import com.nx.android.ui.theme.NxPalette
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Authority the manifest gives the FileProvider. */
private const val FILES_AUTHORITY = "com.nx.android.files"

/** A pending yes/no question over the panel. */
private class Confirm(val title: String, val body: String, val onYes: () -> Unit)

/**
 * The selected game's panel, sliding over the Library: port config and build, run / resume / stop,
 * the pack's language and Vulkan driver, save packages and backups, the runtime log, and deleting
 * the artifact. Results and refusals are toasts through [AppActions.onToast].
 */
@Composable
fun ConfigPanel(
    lib: LibraryState,
    port: PortState,
    player: PlayerState,
    file: File,
    actions: AppActions,
    goBuilds: () -> Unit,
    pick: (PickerRequest) -> Unit,
    close: () -> Unit,
) {
    /**
     * stringResource can only be called during composition, so any text built inside click
     * handlers and Confirm lambdas goes through l.str instead.
     */
    val l = LocalAppLocale.current
    val ctx = LocalContext.current
    /**
     * A null result means there is no artifact for this file; the run, language, saves, log and
     * delete parts below are then left out.
     */
    val ported = lib.portOf(file)
    val status = lib.statusOf(file)
    /**
     * The same label is used for the title, for onRun, for the save package name and for the
     * copied log's name.
     */
    val label = FolderScanner.labelFor(file, ported)
    // configOf is not observable, so the shown config is held here and written through.
    var cfg by remember(file) { mutableStateOf(lib.configOf(file)) }
    /**
     * Only one question can be pending; assigning a new Confirm drops the old one without running
     * it.
     */
    var confirm by remember { mutableStateOf<Confirm?>(null) }
    val toast = actions.onToast
    /**
     * Records the file in lib.buildsTarget before closing and moving to Builds. Both the build
     * button and the re-port button use it.
     */
    val build = { lib.buildsTarget = file; close(); goBuilds() }
    /**
     * Back dismisses an open question first, and closes the panel only on a later press.
     */
    BackHandler { if (confirm != null) confirm = null else close() }

    /**
     * Tapping the dimmed area around the sheet closes the panel; CenterEnd pins the sheet to the
     * right edge.
     */
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)).clickable { close() }, contentAlignment = Alignment.CenterEnd) {
        GlassSheet(Modifier.fillMaxHeight().widthIn(max = 460.dp).padding(12.dp).clickable(enabled = false) {}) {
            // The column scrolls because the sections together can be taller than the screen.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    GameTile(ported?.icon, 56.dp)
                    Column(Modifier.weight(1f)) {
                        Text(label, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, maxLines = 2)
                        StatusLine(status)
                    }
                    QuietButton(stringResource(R.string.common_close), close)
                }

                Section(stringResource(R.string.lib_port_config))
                SwitchRow(stringResource(R.string.builds_touch), null, cfg.touch) { cfg = cfg.copy(touch = it); lib.setConfig(file, cfg) }
                SwitchRow(stringResource(R.string.builds_60fps), null, cfg.fps60) { cfg = cfg.copy(fps60 = it); lib.setConfig(file, cfg) }
                SwitchRow(stringResource(R.string.lib_experimental), null, cfg.experimental) { cfg = cfg.copy(experimental = it); lib.setConfig(file, cfg) }
                // While a port runs, the build button is replaced by a hint and a plain jump to
                // Builds that doesn't change buildsTarget.
                if (status == GameStatus.PORTING) {
                    Hint(stringResource(R.string.lib_porting_see_builds))
                    QuietButton(stringResource(R.string.lib_view_builds), { close(); goBuilds() })
                } else {
                    QuietButton(stringResource(R.string.lib_build_action), build)
                }

                // Without a ported record only the port config and build controls above are shown.
                if (ported == null) {
                    Hint(stringResource(R.string.lib_artifact_missing_state))
                } else {
                    val pack = ported.pack
                    Section(stringResource(R.string.lib_run_config))
                    // A pack that needs re-porting gets no run button, only the same build action
                    // under a different label.
                    if (ported.needsRePort) {
                        Hint(stringResource(R.string.lib_needs_report))
                        CapsuleButton(stringResource(R.string.lib_report_again), build)
                    } else {
                        // mine is true only when the running game has this pack's title id; the
                        // button then reads Continue. If another game runs, a hint about saves is
                        // shown instead.
                        val mine = player.running && player.titleId == ported.titleId
                        if (mine) {
                            Hint(stringResource(R.string.lib_game_running, player.name))
                            Hint(stringResource(R.string.lib_game_running_hint))
                        } else if (player.running) Hint(stringResource(R.string.lib_other_games_save))
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Run and Continue make the same onRun call with the pack and label.
                            CapsuleButton(stringResource(if (mine) R.string.common_continue else R.string.common_run), { actions.onRun(pack, label) })
                            // Shown for any running game, not only this one.
                            if (player.running) QuietButton(stringResource(R.string.lib_close_current_game), actions.onStopGame)
                        }
                    }

                    // The pack's language and driver, written to its env.txt.
                    Section(stringResource(R.string.lib_section_language))
                    // Read once per pack; an empty list hides the language choice.
                    val langs = remember(pack) { PackEnv.languages(pack) }
                    // Installed drivers are passed as (label, absolute library path) pairs, and
                    // the result is read as (label, value). An entry with an empty label is shown
                    // as the default-driver text.
                    val drivers = remember(pack) { PackEnv.driverChoices(pack, Drivers.list(ctx).map { it.label to it.library.absolutePath }) }
                    // Holds the (language, driver) pair. After each set it is read back from the
                    // pack, so the screen shows what PackEnv.current returns rather than what was
                    // tapped.
                    var cur by remember(pack) { mutableStateOf(PackEnv.current(pack)) }
                    val byDefault = stringResource(R.string.builds_driver_default)
                    // langs pairs are (code, label). The shown text is the matching label, else
                    // the raw code, else a dash. With langs = [("en", "English")]: cur.first "en"
                    // shows English, "xx" shows xx, and null shows the dash. The pairs are flipped
                    // to (label, code) for Choice.
                    if (langs.isNotEmpty()) Choice(null, langs.firstOrNull { it.first == cur.first }?.second ?: cur.first ?: "—", langs.map { it.second to it.first }) {
                        // Only the language changes; the current driver is written back as it was.
                        PackEnv.set(pack, it, cur.second); cur = PackEnv.current(pack)
                    }
                    // The shown text is the label of the driver whose value equals cur.second,
                    // with an empty label shown as the default text. If none matches, the raw
                    // value is shown; with a null value, the default text is shown.
                    Choice(stringResource(R.string.builds_driver), drivers.firstOrNull { it.second == cur.second }?.first?.ifEmpty { byDefault } ?: cur.second ?: byDefault,
                        drivers.map { it.first.ifEmpty { byDefault } to it.second }) {
                        // Only the driver changes; the current language is written back as it was.
                        PackEnv.set(pack, cur.first, it); cur = PackEnv.current(pack)
                    }

                    // Saves: the live dirs go to packages in the output dir; backups stay in the pack.
                    val live = SaveBackup.liveDir(ctx.filesDir, ported.titleId)
                    // The device dir travels with the live dir through export, backup and swapIn,
                    // so both are saved and replaced together.
                    val device = SaveBackup.deviceDir(ctx.filesDir, ported.titleId)
                    // Packages live in the app's output dir under saves; the import picker also
                    // opens there.
                    val packages = File(actions.out(), "saves")
                    // Backups are dirs under the pack's saves dir. Each has a sibling named
                    // "<backup>.device" that holds its device part (see the restore below).
                    val packSaves = File(pack, "saves")
                    // Bumped after each import or restore so the remembered save check and backup
                    // list are read again.
                    var tick by remember { mutableIntStateOf(0) }
                    // A missing or unreadable dir makes list() return null, which counts as no
                    // saves.
                    val hasSaves = remember(tick) { live.list()?.isNotEmpty() == true }
                    val backups = remember(pack, tick) {
                        // The ".device" siblings are left out, so each backup appears once. The
                        // list is sorted by name in reverse string order.
                        packSaves.listFiles()?.filter { it.isDirectory && !it.name.endsWith(".device") }?.sortedByDescending { it.name } ?: emptyList()
                    }
                    // Returns the storage check. On false it also toasts and asks for access, so
                    // callers simply skip their work.
                    val storage = { actions.storageOk().also { if (!it) { toast(l.str(R.string.lib_saves_need_storage)); actions.onAskStorage() } } }
                    // Each call writes a new package named from the label, title id and current
                    // stamp. A null result means there was nothing to export.
                    val export = { SaveBackup.export(live, device, File(packages, SaveBackup.packageName(label, ported.titleId, stamp()))) }
                    // No app to receive the share gets its own message; any other failure,
                    // including from the content URI, is shown with its failure text.
                    val send = { f: File, type: String ->
                        try { share(ctx, f, type, l.str(R.string.common_share)) }
                        catch (e: ActivityNotFoundException) { toast(l.str(R.string.lib_no_receiver)) }
                        catch (e: Exception) { toast(l.str(R.string.lib_share_failed, failureText(l, e))) }
                    }
                    Section(stringResource(R.string.lib_section_saves))
                    // Only a hint; the export and share buttons stay usable and report no saves
                    // themselves.
                    if (!hasSaves) Hint(stringResource(R.string.lib_no_saves))
                    Text(stringResource(R.string.lib_section_packages), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        QuietButton(stringResource(R.string.lib_export_saves), {
                            if (storage()) try {
                                // The toast shows the package path, or the no-saves text when
                                // export returned null.
                                toast(export()?.let { l.str(R.string.lib_exported_to, it.path) } ?: l.str(R.string.lib_no_saves))
                            } catch (e: Exception) { toast(l.str(R.string.lib_export_failed, failureText(l, e))) }
                        })
                        QuietButton(stringResource(R.string.lib_share_saves), {
                            if (storage()) try {
                                // Sharing exports a fresh package each time and offers it as a
                                // zip.
                                export()?.let { send(it, "application/zip") } ?: toast(l.str(R.string.lib_no_saves))
                            } catch (e: Exception) { toast(l.str(R.string.lib_package_failed, failureText(l, e))) }
                        })
                        QuietButton(stringResource(R.string.lib_import_saves), {
                            // The picker accepts only SaveBackup.EXT files and starts in the
                            // packages dir. The chosen file is imported only after the user
                            // confirms.
                            if (storage()) pick(PickerRequest(PickerMode.FILE, setOf(SaveBackup.EXT), packages, l.str(R.string.lib_choose_save_package)) { pkg ->
                                confirm = Confirm(l.str(R.string.lib_import_confirm), l.str(R.string.lib_import_confirm_body, pkg.name)) {
                                    // A scratch dir in the cache, cleared before unpacking and
                                    // again afterwards, whether the import worked or not.
                                    val tmp = File(ctx.cacheDir, "import")
                                    try {
                                        // The current saves are backed up before anything is replaced.
                                        val before = SaveBackup.backup(live, device, packSaves, stamp())
                                        // Clears what an earlier import may have left behind.
                                        tmp.deleteRecursively()
                                        // The package yields a save tree and a device part, which
                                        // replace the live and device dirs.
                                        val p = SaveBackup.unpack(pkg, tmp)
                                        SaveBackup.swapIn(p.tree, p.device, live, device)
                                        // When a backup was made, the toast names it, so the user
                                        // can find it in the list below.
                                        toast(before?.let { l.str(R.string.lib_imported_backup, it.name) } ?: l.str(R.string.lib_imported))
                                    } catch (e: Exception) { toast(l.str(R.string.lib_import_failed, failureText(l, e))) }
                                    tmp.deleteRecursively()
                                    // Bumped even after a failure, since a backup may exist or the
                                    // live dir may have changed.
                                    tick++
                                }
                            })
                        })
                    }
                    // Tells the user where exported packages go.
                    Hint(stringResource(R.string.lib_packages_where, packages.path))
                    Text(stringResource(R.string.lib_section_backups), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
                    // One row per backup, each with its own restore behind a confirmation.
                    backups.forEach { b ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(b.name, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, maxLines = 1)
                            QuietButton(stringResource(R.string.common_restore), {
                                confirm = Confirm(l.str(R.string.lib_restore_confirm), l.str(R.string.lib_restore_confirm_body, b.name)) {
                                    try {
                                        // Restoring first backs up the current saves too, so the
                                        // restore can be undone from the new backup row.
                                        val before = SaveBackup.backup(live, device, packSaves, stamp())
                                        // The device part comes from the backup's ".device"
                                        // sibling.
                                        SaveBackup.swapIn(b, File(packSaves, "${b.name}.device"), live, device)
                                        toast(before?.let { l.str(R.string.lib_restored_backup, it.name) } ?: l.str(R.string.lib_restored))
                                    } catch (e: Exception) { toast(l.str(R.string.lib_restore_failed, failureText(l, e))) }
                                    // Bumped whether or not the restore succeeded, so the new
                                    // backup row appears.
                                    tick++
                                }
                            })
                        }
                    }

                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        LibraryParts.descriptionIcon()
                        Text(stringResource(R.string.common_log), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                        QuietButton(stringResource(R.string.common_share), {
                            // Unlike the save buttons, this only tells the user and does not ask
                            // for storage access.
                            if (!actions.storageOk()) toast(l.str(R.string.lib_log_needs_storage))
                            else try {
                                // A null copy means there is no runtime log to share.
                                GameLog.copyTo(pack, File(actions.out(), "logs"), label)?.let { send(it, "text/plain") }
                                    ?: toast(l.str(R.string.lib_no_runtime_log))
                            } catch (e: Exception) { toast(l.str(R.string.lib_log_export_failed, failureText(l, e))) }
                        })
                    }
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        LibraryParts.deleteIcon()
                        QuietButton(stringResource(R.string.lib_delete_artifact), {
                            // Refused while the port runs or the game plays.
                            if (status == GameStatus.PORTING || (player.running && player.titleId == ported.titleId))
                                // The busy check uses the status and player state from the last
                                // composition.
                                toast(l.str(R.string.lib_delete_failed_busy))
                            else confirm = Confirm(l.str(R.string.lib_delete_artifact_confirm), l.str(R.string.lib_delete_artifact_what, pack.path)) {
                                // deleteOutcome's boolean picks the success or failure toast.
                                toast(l.str(if (lib.deleteOutcome(file)) R.string.lib_artifact_deleted else R.string.lib_delete_failed))
                            }
                        })
                    }
                }
            }
        }

        // Drawn after the sheet in the same Box, so it sits on top. Tapping its dimmed area
        // cancels, like the Cancel button.
        confirm?.let { c ->
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).clickable { confirm = null }, contentAlignment = Alignment.Center) {
                GlassSheet(Modifier.widthIn(max = 420.dp).clickable(enabled = false) {}) {
                    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(c.title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                        Text(c.body, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End)) {
                            QuietButton(stringResource(R.string.common_cancel), { confirm = null })
                            // The question is cleared before onYes runs, so a Confirm set inside
                            // onYes would not be wiped out.
                            CapsuleButton(stringResource(R.string.common_ok), { confirm = null; c.onYes() })
                        }
                    }
                }
            }
        }
    }
}

/**
 * A bold brand-coloured header with extra top space to separate the groups.
 */
@Composable
private fun Section(title: String) {
    Text(title, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = NxPalette.brand)
}

/** The current choice with a down arrow; tapping unfolds the [options] (label to value) in place. */
@Composable
private fun Choice(title: String?, current: String, options: List<Pair<String, String?>>, onPick: (String?) -> Unit) {
    // Each Choice keeps its own open state; picking an option folds it again.
    var open by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().clickable { open = !open }.padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // With no title, the empty weighted text still pushes the value and arrow to the
            // right.
            Text(title ?: "", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
            Text(current, style = MaterialTheme.typography.bodyMedium, color = NxPalette.cream, maxLines = 1)
            LibraryParts.arrowDownIcon()
        }
        // Options are listed below the row; a tap closes the list and passes the option's value,
        // which may be null.
        if (open) options.forEach { (label, value) ->
            Text(label, Modifier.fillMaxWidth().clickable { open = false; onPick(value) }.padding(start = 16.dp, top = 6.dp, bottom = 6.dp),
                style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Uses the local time with the US locale, so the digits stay ASCII on any device locale. The
 * result always has 15 characters; two calls in the same second give the same text.
 */
private fun stamp(): String = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())

/** Offers [f] to other apps through a chooser, readable through the FileProvider's content URI. */
private fun share(ctx: Context, f: File, type: String, title: String) {
    // getUriForFile throws IllegalArgumentException for a file outside the provider's configured
    // paths; send reports that as a share failure.
    val uri = FileProvider.getUriForFile(ctx, FILES_AUTHORITY, f)
    // The read grant lets the receiving app open the content URI without storage permission.
    val send = Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // If no activity can take the chooser, startActivity throws ActivityNotFoundException, which
    // send catches.
    ctx.startActivity(Intent.createChooser(send, title))
}
