/*
 * Shows a full-screen overlay listing each entry of DriverCatalog.RELEASES with its install
 * status, and lets the user download entries that are neither installed nor the shipped candidate.
 * On entry it refreshes the installed set from DriverState, and each row compares its metaName
 * against that set. Three remembered states are shared by all rows: busy (the release being
 * downloaded), progress and the last result message. Only one download runs at a time, and a
 * successful download refreshes the state again so the row switches to installed.
 */
package com.nx.android.ui.settings

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nx.android.R
import com.nx.android.appstate.DriverState
import com.nx.android.data.DriverCatalog
import com.nx.android.data.DriverRelease
import com.nx.android.data.Drivers
import com.nx.android.ui.LocalAppLocale
import com.nx.android.ui.components.Hint
import com.nx.android.ui.components.QuietButton
import com.nx.android.ui.components.StatusDot
import com.nx.android.ui.failureText
import com.nx.android.ui.theme.GlassSheet
import com.nx.android.ui.theme.NxPalette
import kotlinx.coroutines.launch

/**
 * 选择/下载执行面：列出 [DriverCatalog.RELEASES]，标出已安装的条目，未安装且非随包的条目可下载。
 */
@Composable
fun DriverScreen(state: DriverState, onClose: () -> Unit) {
    val l = LocalAppLocale.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null means idle. While set, the matching row shows "…" and a progress bar, and every
    // download button does nothing.
    var busy by remember { mutableStateOf<DriverRelease?>(null) }
    // Reset to 0f at the start of each download and written by the download callback; only the
    // active row displays it.
    var progress by remember { mutableFloatStateOf(0f) }
    // Holds the outcome text of the last finished download until the next download starts and
    // clears it.
    var message by remember { mutableStateOf<String?>(null) }

    // 进入即刷新一次本机已安装的执行面
    LaunchedEffect(Unit) { state.refresh(ctx) }
    // 返回键只关闭面板；点击外部遮罩也关闭
    BackHandler { onClose() }
    // Tapping the dimmed scrim closes the panel.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)).clickable { onClose() },
        contentAlignment = Alignment.Center,
    ) {
        // The sheet covers 90% of the scrim's width and height.
        GlassSheet(Modifier.fillMaxSize(0.9f).clickable(enabled = false) {}) {
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(l.str(R.string.driver_section), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                QuietButton(l.str(R.string.common_close), onClose)
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Text(
                l.str(R.string.driver_where),
                style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Only this inner column scrolls, so the title row and explanation stay fixed while
            // the rows and message scroll.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                DriverCatalog.RELEASES.forEach { rel ->
                    val installed = state.drivers.any { it.name == rel.metaName }
                    val active = busy == rel
                    // Only the file field is compared with SHIPPED.
                    val bundled = rel.file == DriverCatalog.SHIPPED.file // 随包候选
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        StatusDot(if (installed) NxPalette.ready else NxPalette.unbuilt)
                        Column(Modifier.weight(1f)) {
                            Text(rel.title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
                            Hint(stringResource(rel.note), fontSize = 11.sp)
                        }
                        // Branch order sets precedence: installed beats active, and active beats
                        // bundled. For example, a bundled release that is already installed shows
                        // the built-in label, and a bundled release never gets a download button.
                        if (installed) {
                            Hint(if (bundled) l.str(R.string.driver_builtin) else l.str(R.string.driver_installed_short), fontSize = 11.sp)
                        } else if (active) {
                            Hint("…", fontSize = 11.sp)
                        } else if (bundled) {
                            // 随包候选不提供下载：包内有归档则提示下次启动生效，否则提示未随包
                            Hint(if (Drivers.shippedArchivePresent(ctx)) l.str(R.string.driver_installed_next_start) else l.str(R.string.driver_not_in_package), fontSize = 11.sp)
                        } else {
                            QuietButton(l.str(R.string.driver_download), {
                                // Rejects a second tap while any download is running, including
                                // taps on other rows.
                                if (busy != null) return@QuietButton
                                // Set before launching so the row switches to "…" and shows a
                                // zeroed bar on the next recomposition.
                                busy = rel; progress = 0f; message = null
                                scope.launch {
                                    // Runs in the screen's remembered coroutine scope, so the
                                    // download is cancelled if the screen leaves composition.
                                    val result = DriverCatalog.download(ctx, rel) { p -> progress = p }
                                    // Cleared before the result is inspected, so the buttons come
                                    // back after either success or failure.
                                    busy = null
                                    // On success, the refresh updates the dot and label of the
                                    // installed row. On failure, the message wraps the text
                                    // produced by failureText.
                                    result.fold(
                                        onSuccess = { d -> state.refresh(ctx); message = l.str(R.string.driver_installed, d.label) },
                                        onFailure = { e -> message = l.str(R.string.driver_download_failed, failureText(l, e)) },
                                    )
                                }
                            })
                        }
                    }
                    // Progress is passed as a lambda, so the indicator reads the latest value each
                    // time it draws.
                    if (active) LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth(), color = NxPalette.cream)
                }
                // Shown once, below all rows, and only after a download has finished.
                message?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = NxPalette.cream) }
                Spacer(Modifier.height(4.dp))
            }
        }
        }
    }
}
