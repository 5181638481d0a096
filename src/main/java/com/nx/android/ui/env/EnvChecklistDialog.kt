/*
 * Shows a modal checklist of whether the app's environment is ready, built from EnvCheckState and
 * OnboardingState. Two fixed rows cover environment preparation and the prod.keys file, followed
 * by the results of a doctor check and a footer for running it again. Environment and key actions
 * go back to the caller through callbacks, but the re-check calls state.runDoctor() directly.
 * Every row, fixed or from the doctor, is drawn by CheckLine, and canRun together with the footer
 * note keeps the re-check button in step with the port and environment state.
 */
package com.nx.android.ui.env

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nx.android.R
import com.nx.android.appstate.OnboardingState
import com.nx.android.domain.EnvCheck
import com.nx.android.ui.components.QuietButton
import com.nx.android.ui.components.StatusDot
import com.nx.android.ui.theme.NxPalette

/**
 * portRunning only affects the footer: it disables re-check through canRun, and it takes priority
 * for the busy note.
 */
@Composable
fun EnvChecklistDialog(
    state: EnvCheckState,
    onboarding: OnboardingState,
    portRunning: Boolean,
    onPrepareEnv: () -> Unit,
    onPickKeys: () -> Unit,
    onDismiss: () -> Unit
) {
    // Full-screen scrim that dismisses on tap, with a centered card on top.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.6f))
                .clickable(onClick = onDismiss),
        contentAlignment = Alignment.Center
    ) {
        // The card is capped at 520dp wide and sits over the scrim, with the same 20dp rounded
        // shape used for the clip, the border and the background so that they line up.
        Box(
            modifier =
                Modifier
                    .widthIn(max = 520.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(20.dp))
                    .background(NxPalette.surface.copy(alpha = 0.9f))
                    .clickable(enabled = false, onClick = {})
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The title takes weight 1f, so the close button is always pushed to the end of
                // the header.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text(
                        stringResource(R.string.env_check_title),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    QuietButton(stringResource(R.string.common_close), onDismiss)
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                // The check list is capped at 420dp and scrolls on its own, so long doctor output
                // cannot push the header or footer out of the card.
                Column(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(max = 420.dp)
                            .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The environment row shows only OK or BAD, never HINT. For the detail,
                    // unpacking wins over the ready flag. The prepare action is hidden while
                    // unpacking. For example, with envReady false and unpacking true, the dot is
                    // BAD, the text shows the unpack step and there is no button.
                    CheckLine(
                        name = stringResource(R.string.env_check_env),
                        level = if (state.envReady) EnvCheck.Level.OK else EnvCheck.Level.BAD,
                        detail =
                            when {
                                onboarding.unpacking ->
                                    stringResource(
                                        R.string.onb_unpacking,
                                        onboarding.unpackStep
                                    )
                                state.envReady -> stringResource(R.string.env_ready)
                                else -> stringResource(R.string.env_not_ready)
                            },
                        action = if (!state.envReady && !onboarding.unpacking) stringResource(R.string.onb_prepare_env) else null,
                        onAction = onPrepareEnv
                    )
                    // The key path is shown only once keys are OK. Otherwise the detail reads "not
                    // set" and the modify action appears, which calls onPickKeys.
                    CheckLine(
                        name = "prod.keys",
                        level = if (state.keysOk) EnvCheck.Level.OK else EnvCheck.Level.BAD,
                        detail = if (state.keysOk) state.keysPath else stringResource(R.string.set_keys_not_set),
                        action = if (state.keysOk) null else stringResource(R.string.common_modify),
                        onAction = onPickKeys
                    )
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    // The branch order matters. A check in progress hides any earlier results,
                    // even if checked is still true. An empty result is reported as an error
                    // before the rows are listed. The hint shows only before the first check.
                    when {
                        state.running ->
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(16.dp),
                                    color = NxPalette.cream,
                                    strokeWidth = 2.dp
                                )
                                Text(
                                    stringResource(R.string.runner_checking_tools),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        state.checked && state.noOutput ->
                            Text(
                                stringResource(R.string.env_check_no_output),
                                color = NxPalette.danger,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        // Each doctor row goes through DoctorLine. If rows is empty while noOutput
                        // is false, nothing is drawn here.
                        state.checked ->
                            for (row in state.rows) DoctorLine(row)
                        else ->
                            Text(
                                stringResource(R.string.env_check_hint),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                    }
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                // In the footer, the left slot holds either a spinner or the re-check button, and
                // a flexible spacer pushes the busy note to the right.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    // While a check runs, the button is replaced by a spinner, so runDoctor cannot
                    // be started a second time from this footer.
                    if (state.running) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = NxPalette.cream,
                            strokeWidth = 2.dp
                        )
                    } else {
                        // The button is hidden while running, so canRun's running test has no
                        // effect here. What can disable it is a busy port or an environment that
                        // is not ready.
                        QuietButton(
                            label = stringResource(R.string.env_check_recheck),
                            onClick = { state.runDoctor() },
                            enabled = canRun(state, portRunning)
                        )
                    }
                    Spacer(Modifier.weight(1f))
                    // The note explains why re-check is disabled, and a busy port wins over an
                    // unready environment. For example, with portRunning true and envReady false,
                    // the busy note is shown. When both are fine, the empty string means no note
                    // is drawn at all.
                    val busyNote =
                        when {
                            portRunning -> stringResource(R.string.env_check_busy)
                            !state.envReady -> stringResource(R.string.env_check_needs_env)
                            else -> ""
                        }
                    if (busyNote.isNotEmpty()) {
                        Text(
                            busyNote,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 11.sp,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }
    }
}

/** Re-check needs a ready env, no check in progress and an idle port. */
private fun canRun(
    state: EnvCheckState,
    portRunning: Boolean
) = state.envReady && !state.running && !portRunning

/**
 * Doctor rows pass no action, so they never show an action pill. Their fix text is shown under the
 * detail instead.
 */
@Composable
private fun DoctorLine(row: EnvCheck.Row) {
    CheckLine(
        name = row.name.rowName(),
        level = row.level,
        detail = row.detail,
        fix = row.fix
    )
}

/** Known English row names get localized labels; others pass through. */
@Composable
private fun String.rowName(): String =
    when (this) {
        "Python modules" -> stringResource(R.string.env_check_modules)
        "Disk space" -> stringResource(R.string.env_check_disk)
        else -> this
    }

/**
 * CheckLine is the shared row layout: a status dot, then bold name, detail and an optional fix
 * line, then an optional action pill at the end.
 */
@Composable
private fun CheckLine(
    name: String,
    level: EnvCheck.Level,
    detail: String,
    fix: String = "",
    action: String? = null,
    onAction: (() -> Unit)? = null
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The dot colour follows the level: ready for OK, building for HINT and danger for BAD.
        // The when is exhaustive over the three levels.
        StatusDot(
            when (level) {
                EnvCheck.Level.OK -> NxPalette.ready
                EnvCheck.Level.HINT -> NxPalette.building
                EnvCheck.Level.BAD -> NxPalette.danger
            },
            size = 10.dp
        )
        // Weight 1f gives the text column all the leftover width, so the action pill keeps its
        // size at the row's end.
        Column(verticalArrangement = Arrangement.Top, modifier = Modifier.weight(1f)) {
            Text(name, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
            Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // The fix line uses the same building colour as the HINT dot and is skipped when the
            // string is empty, which is the default.
            if (fix.isNotEmpty())
                Text(fix, color = NxPalette.building, fontSize = 11.sp, style = MaterialTheme.typography.bodySmall)
        }
        // The pill needs both a label and a callback. The fixed rows always pass a callback but
        // set the label to null when no action applies, which hides the pill.
        if (action != null && onAction != null)
            Text(
                text = action,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
                modifier =
                    Modifier
                        .clip(RoundedCornerShape(50))
                        .background(MaterialTheme.colorScheme.secondary)
                        .clickable(onClick = onAction)
                        .padding(horizontal = 14.dp, vertical = 8.dp)
            )
    }
}
