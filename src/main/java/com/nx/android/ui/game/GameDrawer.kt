package com.nx.android.ui.game

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Slider
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.unit.dp
import com.nx.android.R
import com.nx.android.data.FrameGenKnobs
import com.nx.android.data.FrameGenSettings
import com.nx.android.data.LosslessDll
import com.nx.android.game.HudField
import com.nx.android.game.Native
import com.nx.android.ui.components.CapsuleButton
import com.nx.android.ui.components.Hint
import com.nx.android.ui.components.QuietButton
import com.nx.android.ui.components.StatusDot
import com.nx.android.ui.components.SwitchRow
import com.nx.android.ui.theme.GlassSheet
import com.nx.android.ui.theme.NxPalette
import kotlin.math.roundToInt
import org.json.JSONObject

/** Native.displaySet/displayGet slots: mode (0 original, 1 16:9, 2 fill), smooth image, docked. */
private const val DISPLAY_MODE = 0
private const val DISPLAY_SMOOTH = 1
private const val DISPLAY_DOCKED = 2

/** Native.menuGet/menuSet slot of the rumble switch. */
internal const val MENU_RUMBLE = 2

/**
 * The in-game side drawer, shown while [drawerOpen]: the [DrawerTab] tabs (display with frame
 * generation and the HUD, controls), then pause/resume and exit. The getters are read when the
 * drawer opens; each change goes to its setter at once. Tapping outside closes it.
 */
@Composable
fun GameDrawer(
    paused: Boolean,
    drawerOpen: Boolean,
    setDrawerOpen: (Boolean) -> Unit,
    fgSettings: FrameGenSettings?,
    padShown: () -> Boolean, setPadShown: (Boolean) -> Unit,
    padOpacity: () -> Int, setPadOpacity: (Int) -> Unit,
    hudStats: () -> Boolean, setHudStats: (Boolean) -> Unit,
    hudDevice: () -> Boolean, setHudDevice: (Boolean) -> Unit,
    hudFields: () -> Set<HudField>, setHudFields: (Set<HudField>) -> Unit,
    hudFahrenheit: () -> Boolean, setHudFahrenheit: (Boolean) -> Unit,
    onEditControls: () -> Unit,
    onResetControls: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onExit: () -> Unit,
) {
    if (!drawerOpen) return
    var tab by remember { mutableStateOf(DrawerTab.DISPLAY) }
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f))
            .clickable(remember { MutableInteractionSource() }, null) { setDrawerOpen(false) },
    ) {
        GlassSheet(Modifier.fillMaxHeight().width(360.dp).padding(12.dp).clickable(enabled = false, onClick = {})) {
            Column(Modifier.padding(16.dp)) {
                PrimaryTabRow(selectedTabIndex = tab.ordinal, containerColor = Color.Transparent) {
                    DrawerTab.entries.forEach { t ->
                        Tab(selected = t == tab, onClick = { tab = t }, text = { Text(stringResource(t.label)) })
                    }
                }
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    when (tab) {
                        DrawerTab.DISPLAY -> {
                            ScreenGroup()
                            FrameGenGroup(fgSettings)
                            HudGroup(hudStats, setHudStats, hudDevice, setHudDevice, hudFields, setHudFields,
                                hudFahrenheit, setHudFahrenheit)
                        }
                        DrawerTab.CONTROLS ->
                            PadGroup(padShown, setPadShown, padOpacity, setPadOpacity, onEditControls, onResetControls)
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (paused) CapsuleButton(stringResource(R.string.drawer_resume_game), onResume)
                    else CapsuleButton(stringResource(R.string.drawer_pause_game), onPause)
                    QuietButton(stringResource(R.string.drawer_exit), onExit)
                }
            }
        }
    }
}

/** Display mode, smooth image and docked, kept by the engine. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ScreenGroup() {
    Group(R.string.drawer_group_screen)
    var mode by remember { mutableIntStateOf(Native.displayGet(DISPLAY_MODE)) }
    Label(R.string.drawer_display_mode)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        listOf(R.string.drawer_display_original, R.string.drawer_display_16_9, R.string.drawer_display_fill)
            .forEachIndexed { i, s -> Choice(stringResource(s), mode == i) { mode = i; Native.displaySet(DISPLAY_MODE, i) } }
    }
    var smooth by remember { mutableStateOf(Native.displayGet(DISPLAY_SMOOTH) != 0) }
    SwitchRow(stringResource(R.string.drawer_smooth_image), stringResource(R.string.drawer_smooth_image_hint), smooth) {
        smooth = it; Native.displaySet(DISPLAY_SMOOTH, if (it) 1 else 0)
    }
    var docked by remember { mutableStateOf(Native.displayGet(DISPLAY_DOCKED) != 0) }
    SwitchRow(stringResource(R.string.drawer_docked), null, docked) { docked = it; Native.displaySet(DISPLAY_DOCKED, if (it) 1 else 0) }
}

/**
 * Frame generation: off or a multiplier, target fps and flow quality, saved per title and sent to
 * the engine; its status is polled while the drawer is open. Needs a title and the Lossless DLL.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FrameGenGroup(fgSettings: FrameGenSettings?) {
    Group(R.string.drawer_tab_framegen)
    if (fgSettings == null) { Hint(stringResource(R.string.drawer_no_framegen)); return }
    val ctx = LocalContext.current
    if (!remember { LosslessDll.looksValid(LosslessDll.copyInPrivate(ctx)) }) {
        Hint(stringResource(R.string.drawer_no_dll))
        Hint(stringResource(R.string.drawer_choose_dll_hint))
        return
    }
    var knobs by remember { mutableStateOf(fgSettings.load()) }
    val set: (FrameGenKnobs) -> Unit = { k ->
        knobs = k
        fgSettings.save(k)
        Native.frameGenSet(k.on, k.mult, k.target, k.flow)
    }
    Hint(stringResource(R.string.drawer_fg_hint))
    Label(R.string.drawer_multiplier)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Choice(stringResource(R.string.drawer_off), !knobs.on) { set(knobs.copy(on = false)) }
        FrameGenKnobs.MULTS.forEach { m -> Choice("${m}x", knobs.on && knobs.mult == m) { set(knobs.copy(on = true, mult = m)) } }
    }
    Label(R.string.drawer_target_fps)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        FrameGenKnobs.TARGETS.forEach { t ->
            Choice(if (t == 0) stringResource(R.string.drawer_follow_game) else "$t", knobs.target == t) {
                set(knobs.copy(target = t))
            }
        }
    }
    Label(R.string.drawer_flow_quality)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        FrameGenKnobs.FLOWS.forEach { f ->
            Choice(if (f == 0) stringResource(R.string.drawer_auto) else "$f%", knobs.flow == f) { set(knobs.copy(flow = f)) }
        }
    }
    // The engine's status: {"on", "mult", "target", "flow", "state"}.
    val status = remember { mutableStateOf("") }
    LaunchedEffect(Unit) { pollFrameGenStatus(true, status) }
    val st = runCatching { JSONObject(status.value) }.getOrNull() ?: return
    val (color, text) = when (st.optString("state")) {
        "generating" -> NxPalette.ready to stringResource(R.string.drawer_generating) + " · ${st.optInt("mult")}x"
        "waiting" -> NxPalette.building to stringResource(R.string.drawer_waiting_stable)
        "unsupported" -> NxPalette.danger to stringResource(R.string.drawer_device_unsupported)
        "unbuilt" -> NxPalette.unbuilt to stringResource(R.string.drawer_build_without_fg)
        else -> return
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        StatusDot(color)
        Text(text, style = MaterialTheme.typography.bodySmall)
    }
}

/** HUD stats and device line, their fields and the temperature unit. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun HudGroup(
    hudStats: () -> Boolean, setHudStats: (Boolean) -> Unit,
    hudDevice: () -> Boolean, setHudDevice: (Boolean) -> Unit,
    hudFields: () -> Set<HudField>, setHudFields: (Set<HudField>) -> Unit,
    hudFahrenheit: () -> Boolean, setHudFahrenheit: (Boolean) -> Unit,
) {
    Group(R.string.drawer_group_info)
    var stats by remember { mutableStateOf(hudStats()) }
    SwitchRow(stringResource(R.string.hud_stats), stringResource(R.string.drawer_hud_stats_hint), stats) { stats = it; setHudStats(it) }
    var device by remember { mutableStateOf(hudDevice()) }
    SwitchRow(stringResource(R.string.hud_device), stringResource(R.string.drawer_hud_device_hint), device) { device = it; setHudDevice(it) }
    var fields by remember { mutableStateOf(hudFields()) }
    Label(R.string.hud_fields)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        HudField.entries.forEach { f ->
            Choice(stringResource(fieldLabel(f)), f in fields) {
                fields = if (f in fields) fields - f else fields + f
                setHudFields(fields)
            }
        }
    }
    var fahrenheit by remember { mutableStateOf(hudFahrenheit()) }
    Label(R.string.hud_temp_unit)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Choice("°C", !fahrenheit) { fahrenheit = false; setHudFahrenheit(false) }
        Choice("°F", fahrenheit) { fahrenheit = true; setHudFahrenheit(true) }
    }
}

@StringRes
private fun fieldLabel(f: HudField): Int = when (f) {
    HudField.FPS -> R.string.hud_field_fps
    HudField.FRAME_TIME -> R.string.hud_field_ft
    HudField.CPU -> R.string.hud_field_cpu
    HudField.GPU -> R.string.hud_field_gpu
    HudField.APP_RAM -> R.string.hud_field_ram
    HudField.SYS_RAM -> R.string.hud_field_mem
    HudField.TEMP -> R.string.hud_field_temp
    HudField.POWER -> R.string.hud_field_power
}

/** The virtual pad: shown, opacity, rumble, the layout editor and reset. */
@Composable
private fun PadGroup(
    padShown: () -> Boolean, setPadShown: (Boolean) -> Unit,
    padOpacity: () -> Int, setPadOpacity: (Int) -> Unit,
    onEditControls: () -> Unit, onResetControls: () -> Unit,
) {
    Group(R.string.drawer_group_pad)
    var shown by remember { mutableStateOf(padShown()) }
    SwitchRow(stringResource(R.string.drawer_virtual_pad), null, shown) { shown = it; setPadShown(it) }
    var opacity by remember { mutableIntStateOf(padOpacity()) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(stringResource(R.string.drawer_pad_opacity), Modifier.weight(1f))
        Text("$opacity%", color = NxPalette.unbuilt)
    }
    Slider(
        value = opacity.toFloat(),
        onValueChange = { opacity = it.roundToInt() },
        onValueChangeFinished = { setPadOpacity(opacity) },
        valueRange = 10f..100f,
    )
    var rumble by remember { mutableStateOf(Native.menuGet(MENU_RUMBLE) != 0) }
    SwitchRow(stringResource(R.string.drawer_rumble), null, rumble) { rumble = it; Native.menuSet(MENU_RUMBLE, if (it) 1.0 else 0.0) }
    QuietButton(stringResource(R.string.drawer_layout_editor), onEditControls)
    QuietButton(stringResource(R.string.drawer_pad_reset_layout), onResetControls)
}

@Composable
private fun Group(@StringRes title: Int) {
    Text(stringResource(title), color = NxPalette.brand, style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.padding(top = 8.dp))
}

@Composable
private fun Label(@StringRes text: Int) {
    Text(stringResource(text), style = MaterialTheme.typography.bodyMedium)
}

@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) })
}
