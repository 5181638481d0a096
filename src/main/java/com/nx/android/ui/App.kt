package com.nx.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.nx.android.AppContainer
import com.nx.android.R
import com.nx.android.appstate.PortState
import com.nx.android.data.StorageVolumes
import com.nx.android.domain.EnvCheck
import com.nx.android.domain.FolderScanner
import com.nx.android.ui.builds.BuildsScreen
import com.nx.android.ui.components.CapsuleButton
import com.nx.android.ui.components.FilePickerScreen
import com.nx.android.ui.components.PickerMode
import com.nx.android.ui.components.PickerRequest
import com.nx.android.ui.components.QuietButton
import com.nx.android.ui.env.EnvChecklistDialog
import com.nx.android.ui.env.EnvChip
import com.nx.android.ui.library.ConfigPanel
import com.nx.android.ui.library.HeroBackground
import com.nx.android.ui.library.LibraryScreen
import com.nx.android.ui.onboarding.OnboardingScreen
import com.nx.android.ui.settings.DriverScreen
import com.nx.android.ui.settings.LogOverlay
import com.nx.android.ui.settings.SettingsScreen
import com.nx.android.ui.theme.GlassSheet
import com.nx.android.ui.theme.NxPalette
import com.nx.android.ui.theme.NxTheme
import com.nx.android.ui.update.UpdatePopup
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

@Composable
fun AppRoot(container: AppContainer, actions: AppActions, startTab: Int) {
    NxTheme {
        // Re-compose against the (possibly changed) language.
        ProvideAppLocale(container.locale) {
        // Single app-wide file picker. Any screen requests a pick via `pickerReq`;
        // we render one FilePickerScreen and route the chosen file to the callback.
        var pickerReq by remember { mutableStateOf<PickerRequest?>(null) }
        // Full-screen drivers page, opened from Settings.
        var driversOpen by remember { mutableStateOf(false) }
        // Log viewer, opened from Settings.
        var logOpen by remember { mutableStateOf(false) }
        // Environment-check dialog, opened from the TopBar chip.
        var envCheckOpen by remember { mutableStateOf(false) }
        val ctx = LocalContext.current

        Box(
            Modifier.fillMaxSize().background(NxPalette.background),
            contentAlignment = Alignment.TopStart,
        ) {
            // Onboarding flow while it's active; otherwise the main tabbed UI.
            if (container.onboarding.active) {
                OnboardingScreen(container.onboarding, actions, onRequest = { pickerReq = it })
            } else {
                MainScreen(container, actions, startTab,
                    onRequest = { pickerReq = it },
                    onDrivers = { driversOpen = true },
                    onLog = { logOpen = true },
                    onEnvCheck = { envCheckOpen = true })
            }

            // Recompute the volume list when the context or locale mode changes.
            val volumes = remember(ctx, container.locale.mode) { StorageVolumes.list(ctx, container.locale) }
            // Box children stack in call order. The picker draws above the main UI but below
            // drivers, env check and log. That is why onPickKeys closes the env dialog before
            // opening a pick.
            pickerReq?.let { req ->
                Box(
                    Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Re-checked on each recomposition while a request is pending. The request
                    // itself is dropped on cancel and on grant.
                    if (!actions.storageOk()) {
                        // No storage access — prompt for it instead of opening the picker.
                        Column(modifier = Modifier.fillMaxSize().padding(24.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                            horizontalAlignment = Alignment.Start) {
                            Spacer(Modifier.weight(1f))
                            Text(stringResource(R.string.app_storage_permission_needed),
                                fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                            Text(stringResource(R.string.app_storage_permission_picker),
                                style = MaterialTheme.typography.bodyMedium)
                            Spacer(Modifier.weight(1f))
                            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                Spacer(Modifier.weight(1f))
                                QuietButton(stringResource(R.string.common_cancel), { pickerReq = null })
                                CapsuleButton(stringResource(R.string.app_grant_permission), {
                                    // Dropped before asking, so after permission is granted the
                                    // caller has to request the pick again.
                                    pickerReq = null
                                    actions.onAskStorage()
                                })
                            }
                        }
                    } else {
                        FilePickerScreen(
                            req,
                            volumes,
                            { file -> pickerReq = null; req.onPicked(file) },
                            { pickerReq = null },
                        )
                    }
                }
            }

            // Tools page — full-screen drivers view over the app.
            if (driversOpen) {
                DriverScreen(container.drivers, onClose = { driversOpen = false })
            }
            // Environment check, opened from the TopBar chip.
            if (envCheckOpen) {
                // System Back closes the dialog instead of finishing the Activity.
                BackHandler { envCheckOpen = false }
                EnvChecklistDialog(
                    state = container.envCheck,
                    onboarding = container.onboarding,
                    portRunning = container.port.running,
                    onPrepareEnv = { container.onboarding.unpack() },
                    onPickKeys = {
                        envCheckOpen = false
                        // "Choose prod keys" file picker; the picked path goes to onSetKeys.
                        pickerReq = PickerRequest(
                            PickerMode.FILE,
                            emptySet(),
                            null,
                            container.locale.str(R.string.onb_choose_prod_keys),
                        ) { actions.onSetKeys(it.path) }
                    },
                    onDismiss = { envCheckOpen = false },
                )
            }
            // Log viewer — reads the log once when opened.
            if (logOpen) {
                // The most recently composed enabled BackHandler wins, so with both open, Back
                // closes the log before the env dialog.
                BackHandler { logOpen = false }
                // Unkeyed remember. The lines stay fixed while open, but closing drops them, so
                // reopening reads the log again.
                val lines = remember { actions.readLog() }
                LogOverlay(onClose = { logOpen = false }, lines = lines)
            }
        }
        } // ProvideAppLocale
    }
}

@Composable
fun MainScreen(
    container: AppContainer,
    actions: AppActions,
    startTab: Int,
    onRequest: (PickerRequest) -> Unit,
    onDrivers: () -> Unit,
    onLog: () -> Unit,
    onEnvCheck: () -> Unit,
) {
    // Top-level tab (Library / Builds / Settings); `startTab` is the initial one.
    var tab by rememberSaveable { mutableIntStateOf(startTab) }

    val port = container.port
    val lib = container.library

    // The quiet update check runs once, when the main screen first opens.
    LaunchedEffect(Unit) { container.update.checkQuietly() }

    // Build finished → tell the library (noteDone). Keyed on the phase so it
    // fires once per phase change.
    LaunchedEffect(port.phase) {
        // Also runs when MainScreen enters the composition with the phase already DONE, for
        // example after onboarding ends. noteDone is then called again for the same build.
        if (port.phase == PortState.Phase.DONE) lib.noteDone(port.gameFile, port.dataPath)
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Dynamic backdrop, drawn first → the whole app content sits above it.
        HeroBackground(lib, port, hero = lib.visible().getOrNull(lib.heroIndex))

        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            TopBar(
                selected = tab,
                onSelect = { tab = it.ordinal },
                onRefresh = { lib.rescan() },
                chip = container.envCheck.chip,
                onChip = onEnvCheck,
            )
            UpdatePopup(container.update)
            // weight(1f) gives the tab content the leftover height, keeping ActivityBar pinned
            // below it.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // `tab` must be a valid Tab ordinal. An out-of-range startTab throws here.
                // rememberSaveable keeps the tab across configuration changes, so startTab only
                // matters the first time.
                when (Tab.entries[tab]) {
                    Tab.LIBRARY -> LibraryScreen(
                        lib, port, container.player, actions,
                        goBuilds = { tab = Tab.BUILDS.ordinal },
                    )
                    Tab.BUILDS -> BuildsScreen(
                        lib, port, container.drivers, container.prefs.keys, container.env.ready, actions,
                        pick = onRequest,
                    )
                    Tab.SETTINGS -> SettingsScreen(
                        container.onboarding, lib, container.env, container.drivers, container.update, actions, pick = onRequest,
                        onDrivers = onDrivers, onLog = onLog,
                    )
                }
            }
            if (port.running) ActivityBar(port) { tab = Tab.BUILDS.ordinal }
        }

        // Config panel over the Library (slides in on select) — it lives at this
        // level (not inside the tab) so it can float over the library. Keyed
        // visibility on selection makes it appear with a horizontal slide; the
        // last selected game stays rendered through the exit so the panel slides
        // out rather than vanishing.
        var panelFile by remember { mutableStateOf<File?>(null) }
        // Only copied while non-null, so panelFile keeps the last game after deselection and the
        // exit animation still has content.
        LaunchedEffect(lib.selected) { lib.selected?.let { panelFile = it } }
        AnimatedVisibility(
            visible = lib.selected != null,
            enter = slideInHorizontally(initialOffsetX = { it }) + fadeIn(),
            exit = slideOutHorizontally(targetOffsetX = { it }) + fadeOut(),
        ) {
            // Null only before the first selection ever.
            panelFile?.let { file ->
                ConfigPanel(lib, port, container.player, file, actions,
                    goBuilds = { tab = Tab.BUILDS.ordinal }, pick = onRequest, close = { lib.selected = null })
            }
        }
    }
}

@Composable
private fun TopBar(
    selected: Int, onSelect: (Tab) -> Unit, onRefresh: () -> Unit,
    chip: EnvCheck.Chip, onChip: () -> Unit,
) {
    // Clock ticks in-composition (no recompose of the whole app).
    val timeText by produceState(initialValue = "") {
        // Locale is captured once when the coroutine starts and is not re-read later.
        val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())
        // Ten-second updates mean the shown minute can trail the real one by up to 10 s. The loop
        // ends when TopBar leaves the composition.
        while (true) { value = fmt.format(Date()); delay(10_000) }
    }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // mark + wordmark — the last character of the app name carries the brand accent.
        Image(painterResource(R.drawable.ic_launcher_mark), null, Modifier.size(32.dp))
        val title = stringResource(R.string.app_name)
        Text(
            text = buildAnnotatedString {
                // dropLast/takeLast never throw. "Abc" becomes "Ab" plus an accented "c", and an
                // empty name yields two empty spans.
                withStyle(SpanStyle(color = MaterialTheme.colorScheme.onBackground)) { append(title.dropLast(1)) }
                withStyle(SpanStyle(color = NxPalette.brand)) { append(title.takeLast(1)) }
            },
            modifier = Modifier.padding(start = 8.dp, end = 30.dp),
            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
        )
        // Highlight compares the index with the selected ordinal, so the order of Tab.entries must
        // match the ordinals stored in `tab`.
        Tab.entries.forEachIndexed { i, t ->
            Text(
                stringResource(t.label),
                modifier = Modifier.clickable { onSelect(t) }.padding(end = 26.dp),
                color = if (i == selected) MaterialTheme.colorScheme.onBackground else NxPalette.unbuilt,
                style = MaterialTheme.typography.titleLarge,
            )
        }
        Spacer(Modifier.weight(1f))
        TopIcon(Icons.Filled.Refresh, stringResource(R.string.app_refresh_library), onRefresh)
        Spacer(Modifier.width(6.dp))
        // Env health chip; clicking opens the environment-check dialog.
        EnvChip(chip, onChip)
        Text(timeText, Modifier.padding(start = 6.dp), color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
private fun TopIcon(icon: ImageVector, description: String, onClick: () -> Unit) {
    // 50 means 50 percent corners, a pill or circle. clip comes before clickable so the ripple is
    // clipped, and padding comes after so the padded area is tappable.
    Box(Modifier.clip(RoundedCornerShape(50)).clickable(onClick = onClick).padding(10.dp), contentAlignment = Alignment.Center) {
        Icon(icon, description, Modifier.size(22.dp), tint = MaterialTheme.colorScheme.onBackground)
    }
}

@Composable
private fun ActivityBar(port: PortState, openBuilds: () -> Unit) {
    // Each one-second tick recomposes ActivityBar. It is only composed while port.running, so the
    // ticker stops with the build.
    val elapsedSec = elapsedSecs(port.startedAt)
    GlassSheet(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)) {
        // clickable before padding makes the whole padded sheet tappable.
        Column(Modifier.fillMaxWidth().clickable { openBuilds() }.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                CircularProgressIndicator(Modifier.size(18.dp), color = NxPalette.building, strokeWidth = 2.dp)
                Text(FolderScanner.displayName(File(port.gameFile)),
                    fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f), maxLines = 1, style = MaterialTheme.typography.bodyMedium)
                // Arguments are stage number, stage count, minutes and seconds. 125 s gives 2 and
                // 5.
                Text(stringResource(R.string.app_stage_and_time, port.stageOf, port.stages, elapsedSec / 60, elapsedSec % 60),
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // The step line is skipped when there is no step text, rather than showing a dangling
            // separator.
            if (port.stageStep.isNotEmpty())
                Text("${port.stageName} · ${port.stageStep}",
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
            LinearProgressIndicator(progress = { port.progress },
                color = NxPalette.building, modifier = Modifier.fillMaxWidth().height(5.dp))
        }
    }
}

/**
 * Live wall-clock seconds since [startedAt] — ticks once per second
 * while this is composed and [startedAt] is positive, stops when it leaves
 * the composition. Returns 0 when [startedAt] is not positive (no build in flight).
 */
@Composable
fun elapsedSecs(startedAt: Long): Long {
    // Not keyed, so `now` keeps its last value when startedAt changes. The first second after a
    // restart can therefore be stale.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(startedAt) {
        // Re-keyed on startedAt. The old loop is cancelled and a new one starts, and it is also
        // cancelled when this leaves the composition. With startedAt ≤ 0 no loop runs at all.
        while (startedAt > 0) { delay(1000); now = System.currentTimeMillis() }
    }
    // Clamped at 0 because `now` can lag behind a new `startedAt` until the next tick. For
    // example, startedAt = 1_000 and now = 126_500 gives 125 s, which ActivityBar shows as 2:05.
    return if (startedAt > 0) ((now - startedAt) / 1000).coerceAtLeast(0) else 0
}
