/*
 * Composables that report app updates from a shared UpdateState. UpdatePopup and UpdateCheckRow
 * both branch on the state's phase. The popup writes back only through postpone(), and the row
 * writes back only through checkNow(). Both download buttons send an ACTION_VIEW intent for the
 * latest-releases URL through openReleases. Release notes arrive as HTML and are drawn by a
 * platform TextView inside a height-capped scroll box.
 */
package com.nx.android.ui.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.nx.android.R
import com.nx.android.appstate.UpdateState
import com.nx.android.domain.UpdateVersion
import com.nx.android.ui.components.Hint
import com.nx.android.ui.components.QuietButton
import com.nx.android.ui.theme.NxPalette

/**
 * Hands the URL to whatever app handles ACTION_VIEW. Any exception, such as
 * ActivityNotFoundException when no app can open it, is swallowed, so the tap does nothing instead
 * of crashing.
 */
fun openReleases(context: Context) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(UpdateVersion.RELEASES_LATEST_URL)))
    } catch (_: Exception) { }
}

/**
 * Same pattern as openReleases, but it opens the repository URL.
 */
fun openRepo(context: Context) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(UpdateVersion.REPO_URL)))
    } catch (_: Exception) { }
}

/** Popup shown while an update is available and not postponed; "later" postpones it. */
@Composable
fun UpdatePopup(state: UpdateState, modifier: Modifier = Modifier) {
    // Both conditions must hold for the dialog to be composed, so postponing hides it while the
    // phase stays AVAILABLE.
    if (state.phase != UpdateState.Phase.AVAILABLE || state.later) return
    val ctx = LocalContext.current
    // Back or an outside tap postpones, exactly like the "later" button. Download does not
    // postpone, so the dialog stays up after opening the browser.
    AlertDialog(
        onDismissRequest = { state.postpone() },
        confirmButton = { TextButton(onClick = { openReleases(ctx) }) { Text(stringResource(R.string.update_download)) } },
        dismissButton = { TextButton(onClick = { state.postpone() }) { Text(stringResource(R.string.update_later)) } },
        title = { Text(stringResource(R.string.update_available, state.latest), fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The installed-version line is omitted when the current version string is empty.
                if (state.mine.isNotEmpty()) {
                    Text(stringResource(R.string.update_your_version, state.mine),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                }
                // With empty notes the dialog shows only the version line, or nothing below the
                // title.
                if (state.notes.isNotEmpty()) {
                    ReleaseNotes(state.notes)
                }
            }
        }
    )
}

/**
 * The release notes are HTML; show them formatted rather than as raw `<tags>`. `<code>` is
 * turned into `<tt>` first so `Html.fromHtml` renders it monospace. The text is drawn by a
 * `TextView`, scrolling inside a box at most 45% of the screen height.
 */
@Composable
private fun ReleaseNotes(html: String) {
    val color = MaterialTheme.colorScheme.onSurface.toArgb()
    val linkColor = NxPalette.building.toArgb()
    // The cap is derived from the current configuration, e.g. an 800dp-tall screen gives a 360dp
    // maximum before scrolling starts.
    val maxHeight = (LocalConfiguration.current.screenHeightDp * 0.45f).dp
    // fromHtml is remembered per html value, so it reruns only when the notes change. Only the
    // exact tags <code> and </code> are rewritten, so a tag carrying attributes is left as is.
    val spanned = remember(html) { Html.fromHtml(html.replace("<code>", "<tt>").replace("</code>", "</tt>"), Html.FROM_HTML_MODE_LEGACY) }
    Column(
        Modifier.heightIn(max = maxHeight).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top
    ) {
        // factory builds the TextView and applies the styling when the view is created. update
        // assigns the parsed text on each recomposition.
        AndroidView(
            factory = { ctx ->
                TextView(ctx).apply {
                    setTextColor(color)
                    setLinkTextColor(linkColor)
                    setTextSize(14f)
                    // Adds 2dp of extra spacing, converted to pixels, while the multiplier of 1
                    // keeps normal line height.
                    setLineSpacing(ctx.dp(2f), 1f)
                    // Without this movement method, links in the spanned text would render
                    // coloured but not respond to taps.
                    movementMethod = LinkMovementMethod.getInstance()
                }
            },
            modifier = Modifier.fillMaxWidth(),
            update = { it.text = spanned }
        )
    }
}

/**
 * Converts dp to pixels, e.g. 2f at density 2.75 gives 5.5px.
 */
private fun Context.dp(value: Float): Float = value * resources.displayMetrics.density

/**
 * A "check for updates" row. The check is started on demand, and every outcome
 * (up to date / update found / failed) gets a line of feedback.
 */
@Composable
fun UpdateCheckRow(state: UpdateState, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // While checking, the button is disabled and relabelled, which stops repeated checkNow calls.
    val checking = state.phase == UpdateState.Phase.CHECKING
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.update_check), style = MaterialTheme.typography.bodyMedium)
                Hint(stringResource(R.string.update_check_hint))
            }
            QuietButton(stringResource(if (checking) R.string.update_checking else R.string.update_check),
                { state.checkNow() }, enabled = !checking)
        }
        // Each finished outcome gets its own line. Any other phase, including CHECKING, shows
        // nothing below the button row.
        when (state.phase) {
            UpdateState.Phase.UP_TO_DATE -> Text(stringResource(R.string.update_up_to_date),
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            UpdateState.Phase.AVAILABLE -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.update_available, state.latest), Modifier.weight(1f),
                    fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                // Unlike the popup, this button ignores the later flag, so the download stays
                // reachable after the popup was postponed.
                QuietButton(stringResource(R.string.update_download), { openReleases(ctx) })
            }
            UpdateState.Phase.FAILED -> Text(stringResource(R.string.update_failed),
                color = NxPalette.danger, style = MaterialTheme.typography.bodySmall)
            else -> Unit
        }
    }
}
