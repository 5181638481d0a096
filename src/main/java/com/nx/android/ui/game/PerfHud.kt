/*
 * Draws a floating HUD of up to two stacked, centered bands: a live metric row and a static device
 * and version row. The metric band polls once per second in a coroutine. When the native perf
 * sample is usable, it takes frame rates from that sample by diffing it against the previous one
 * over the elapsed time; otherwise it uses HudSampler alone. HudData turns each sample into lines,
 * which are colored by role. The device band builds its text once per pack path from the app
 * version, the driver label and Build fields.
 */
package com.nx.android.ui.game

import android.content.Context
import android.os.Build
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.nx.android.data.AppVersion
import com.nx.android.data.Drivers
import com.nx.android.domain.PackEnv
import com.nx.android.game.HostSample
import com.nx.android.game.HudData
import com.nx.android.game.HudField
import com.nx.android.game.HudRole
import com.nx.android.game.HudSample
import com.nx.android.game.HudSampler
import com.nx.android.game.Native
import com.nx.android.ui.theme.NxPalette
import kotlinx.coroutines.delay
import java.io.File

/**
 * Floating performance HUD.
 *
 * Two independently toggled bands: `enabled` shows the metric line, `deviceLine`
 * shows the device/version line. Sampling only runs while the metric line is shown.
 */
@Composable
fun HudOverlay(
    enabled: Boolean,
    deviceLine: Boolean,
    fields: Set<HudField>,
    fahrenheit: Boolean,
    engineLabel: () -> String?,
    chargingText: String,
    packPath: String?,
    modifier: Modifier = Modifier,
) {
    // The metric band always sits above the device band; with both flags false the column is
    // empty.
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        if (enabled) PerfHud(fields, fahrenheit, engineLabel, chargingText)
        if (deviceLine) DeviceLine(packPath)
    }
}

@Composable
private fun PerfHud(fields: Set<HudField>, fahrenheit: Boolean, engineLabel: () -> String?, chargingText: String) {
    val ctx = LocalContext.current
    var sample by remember { mutableStateOf<HudSample?>(null) }
    // These holders are remembered without a key on `fields`, so after a selection change the
    // restarted loop still diffs against the last native sample taken before the restart.
    val prevHost = remember { mutableStateOf<HostSample?>(null) }
    // Starting at zero means the first stats call gets a null previous sample and an interval
    // measured from zero.
    val prevAt = remember { mutableLongStateOf(0L) }
    // Keyed on `fields` so changing the selection restarts the sampler. When the
    // native sample is available, the fps values come from its frame counters.
    LaunchedEffect(fields) {
        while (true) {
            val now = SystemClock.elapsedRealtime()
            // runCatching turns a throwing native call into null, and an array with fewer than
            // five values is also dropped, so both cases take the HudSampler-only branch below.
            runCatching { Native.perfSample() }.getOrNull()?.takeIf { it.size >= 5 }?.let { raw ->
                val cur = HostSample(raw[0], raw[1], raw[2], raw[3], raw[4])
                // The interval is measured, not assumed: one delay of 1000 ms plus however long
                // sampling took, so typically a little over 1000.
                val s = HudData.stats(prevHost.value, cur, now - prevAt.longValue)
                prevHost.value = cur
                prevAt.longValue = now
                // Only the three frame fields are overridden; every other field still comes from
                // HudSampler.
                sample = HudSampler.take(ctx, fields).copy(
                    gameFps = s.gameFps, presentedFps = s.presentedFps, frameMs = s.frameMs,
                )
            } ?: run { sample = HudSampler.take(ctx, fields) }
            // The delay is a cancellation point, so the loop ends when the effect is cancelled by
            // leaving composition or by a change of `fields`.
            delay(1000)
        }
    }
    // Nothing is drawn until the first sample arrives.
    val lines = sample?.let { HudData.render(it, fields, fahrenheit, engineLabel(), chargingText) } ?: return
    if (lines.isEmpty()) return
    Row(
        Modifier.background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each rendered line becomes its own monospace Text, spaced 10 dp apart in the row.
        lines.forEach { l ->
            Text(
                l.text,
                color = roleColor(l.role),
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Static device/version band: app version, driver, model, SoC and Android release. */
@Composable
private fun DeviceLine(packPath: String?) {
    val ctx = LocalContext.current
    // Keyed on packPath, so the driver list and Build values are read once per path; a newly
    // installed driver shows only after the path changes.
    val line = remember(packPath) { deviceLine(ctx, packPath) }
    if (line.isEmpty()) return
    Row(
        Modifier.background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            line,
            color = Color(0xFFEDEDF0),
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Non-empty parts are joined with a middle dot, so three parts read as "a · b · c".
 */
private fun deviceLine(ctx: Context, packPath: String?): String {
    val parts = buildList {
        val v = AppVersion.of(ctx)
        if (v.isNotEmpty()) add("nx2androidX $v")
        driverLabel(ctx, packPath)?.let { add(it) }
        if (Build.MODEL.isNotEmpty()) add(Build.MODEL)
        // Build.SOC_MODEL exists only from API 31, so the SDK check must come first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && Build.SOC_MODEL.isNotEmpty()) add(Build.SOC_MODEL)
        add("Android ${Build.VERSION.RELEASE}")
    }
    return parts.joinToString(" · ")
}

/** Label of the pack's current driver if it is installed, else the driver file's name; null when none is set. */
private fun driverLabel(ctx: Context, packPath: String?): String? {
    if (packPath.isNullOrEmpty()) return null
    // The second component from PackEnv.current is treated as the driver library path; a failure
    // or a blank value yields null.
    val lib = runCatching { PackEnv.current(File(packPath)).second }.getOrNull()?.takeIf { it.isNotBlank() } ?: return null
    val drivers = runCatching { Drivers.list(ctx) }.getOrDefault(emptyList())
    // A driver matches only on an exact absolute path; with no match, only the last path segment
    // is shown.
    return drivers.firstOrNull { it.library.absolutePath == lib }?.label ?: File(lib).name
}

/**
 * The when is exhaustive over HudRole, so adding a role needs a branch here; PLAIN uses the same
 * off-white as the device band.
 */
private fun roleColor(r: HudRole): Color = when (r) {
    HudRole.PLAIN -> Color(0xFFEDEDF0)
    HudRole.ACCENT -> NxPalette.brand
    HudRole.GOOD -> NxPalette.ready
    HudRole.WARN -> NxPalette.building
    HudRole.BAD -> NxPalette.danger
}
