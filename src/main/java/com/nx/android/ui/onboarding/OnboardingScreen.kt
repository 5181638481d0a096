/*
 * Renders the first-run wizard: a step counter, a title, a scrolling card with the current step's
 * body, and a bottom bar with Back, Later and Continue, which becomes Enter Library on the last
 * step. The step and the facts are read from OnboardingState on each recomposition. Each step body
 * also reads further fields, such as unpack progress or key-check results, straight from the
 * state. Every button calls a method on the state, and Continue is enabled only when
 * OnboardingLogic.canAct allows it for the current step and facts. Key files are chosen through
 * onRequest, and the picked path goes to both actions.onSetKeys and state.chooseKeys.
 */
package com.nx.android.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.nx.android.R
import com.nx.android.appstate.OnboardingState
import com.nx.android.domain.ObFacts
import com.nx.android.domain.ObStep
import com.nx.android.domain.OnboardingLogic
import com.nx.android.ui.AppActions
import com.nx.android.ui.components.CapsuleButton
import com.nx.android.ui.components.Hint
import com.nx.android.ui.components.PickerMode
import com.nx.android.ui.components.PickerRequest
import com.nx.android.ui.components.QuietButton
import com.nx.android.ui.components.StatusDot
import com.nx.android.ui.theme.GlassSheet
import com.nx.android.ui.theme.NxPalette

/**
 * The first-run wizard, one step at a time: WELCOME (storage access, free space), ENV (prepare the
 * environment), KEYS (choose or skip prod.keys), DONE (open the library). Back and "later" are on
 * every step; continue follows [OnboardingLogic.canAct] on the facts of the moment.
 */
@Composable
fun OnboardingScreen(state: OnboardingState, actions: AppActions, onRequest: (PickerRequest) -> Unit) {
    // Read in composition, so a change of storage, env or keys state redraws the step.
    val f = state.facts()
    // The step decides the title, the body and which button ends the bar.
    val step = state.step
        Column(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The when expressions below have no else over WELCOME, ENV, KEYS and DONE, so there
            // are four entries; a step with ordinal 2 reads as step 3 of 4.
            Hint(stringResource(R.string.onb_step_of, step.ordinal + 1, ObStep.entries.size))
            Text(stringResource(when (step) {
                ObStep.WELCOME -> R.string.onb_welcome
                ObStep.ENV -> R.string.onb_runtime
                ObStep.KEYS -> R.string.onb_prod_keys
                ObStep.DONE -> R.string.onb_done
            }), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            // Weight makes the card take the height left between the title and the buttons; its
            // content scrolls inside it.
            GlassSheet(Modifier.fillMaxWidth().weight(1f)) {
                Column(Modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    when (step) {
                        ObStep.WELCOME -> Welcome(f, actions)
                        ObStep.ENV -> Prepare(state)
                        ObStep.KEYS -> Keys(state, actions, onRequest)
                        ObStep.DONE -> Done(f)
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Back is disabled on WELCOME, since there is no earlier step.
                QuietButton(stringResource(R.string.common_back), state::back, enabled = step != ObStep.WELCOME)
                // Later is offered on every step, including DONE.
                QuietButton(stringResource(R.string.onb_later), state::skipForLater)
                Spacer(Modifier.weight(1f))
                // On DONE, Enter Library replaces Continue, so canAct is not consulted there.
                if (step == ObStep.DONE) CapsuleButton(stringResource(R.string.onb_enter_library), state::openLibrary)
                else CapsuleButton(stringResource(R.string.common_continue), state::next, enabled = OnboardingLogic.canAct(step, f))
            }
        }
}

/** Storage access (granted, or how to grant it and why) and the free space against the need. */
@Composable
private fun Welcome(f: ObFacts, actions: AppActions) {
    Title(stringResource(R.string.onb_storage_access))
    // When access is granted, only a status line is shown; otherwise the user gets the reason, a
    // grant button and where to grant it.
    if (f.storageOk) Line(NxPalette.ready, stringResource(R.string.onb_storage_granted))
    else {
        Hint(stringResource(R.string.onb_storage_why))
        CapsuleButton(stringResource(R.string.onb_grant_access), actions.onAskStorage)
        Hint(stringResource(R.string.onb_grant_access_where))
    }
    Title(stringResource(R.string.onb_disk_space))
    // Space counts as enough when free space is at least the need. With 10 free and 8 needed the
    // line is green; with 5 free it is red. Only the free amount is printed.
    val enough = f.freeGB >= f.neededGB
    Line(if (enough) NxPalette.ready else NxPalette.danger, stringResource(R.string.onb_free_space, f.freeGB))
    Hint(stringResource(if (enough) R.string.onb_space_enough else R.string.onb_space_short))
}

/** Prepare the environment once: its running step, its error with the retry hint, then ready with the check's line. */
@Composable
private fun Prepare(state: OnboardingState) {
    // The branches are checked in order, so a running unpack is shown even if envReady is already
    // set.
    when {
        state.unpacking -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            CircularProgressIndicator(Modifier.size(16.dp), color = NxPalette.cream, strokeWidth = 2.dp)
            // Before the first step name arrives, a waiting text is shown.
            Text(if (state.unpackStep.isEmpty()) stringResource(R.string.onb_waiting_env)
                else stringResource(R.string.onb_unpacking, state.unpackStep))
        }
        state.envReady -> {
            Line(NxPalette.ready, stringResource(R.string.onb_env_ready))
            // The check's line is shown only once there is one.
            if (state.lastCheck.isNotEmpty()) Hint(state.lastCheck)
        }
        else -> {
            Line(NxPalette.unbuilt, stringResource(R.string.onb_no_env))
            Hint(stringResource(R.string.onb_unpack_once))
            // A previous failure is shown above the button, which starts unpack again.
            if (state.unpackError.isNotEmpty()) {
                Text(state.unpackError, color = NxPalette.danger, style = MaterialTheme.typography.bodySmall)
                Hint(stringResource(R.string.onb_retry_hint))
            }
            CapsuleButton(stringResource(R.string.onb_prepare_env), state::unpack)
        }
    }
}

/** Choose prod.keys with the picker and see its check, or skip; a skipped step offers choosing a file again. */
@Composable
private fun Keys(state: OnboardingState, actions: AppActions, onRequest: (PickerRequest) -> Unit) {
    val title = stringResource(R.string.onb_choose_prod_keys)
    // No extension filter is set, so any file can be picked, starting from keysStartDir.
    val pick = {
        onRequest(PickerRequest(PickerMode.FILE, emptySet(), state.keysStartDir, title) {
            // The path goes to the app actions and to the wizard state alike.
            actions.onSetKeys(it.path); state.chooseKeys(it.path)
        })
    }
    // After a skip, the only action left is choosing a file; the skip is undone before the picker
    // opens.
    if (state.keysSkipped) {
        Hint(stringResource(R.string.onb_no_keys_file))
        QuietButton(stringResource(R.string.onb_choose_file), { state.unskipKeys(); pick() })
        return
    }
    Hint(stringResource(R.string.onb_keys_common_places))
    if (state.keysPath.isNotBlank()) Text(state.keysPath, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
    // Order matters: a running check wins, then a passing detail in green, then a failing detail
    // in red. With no detail and no check, nothing is shown.
    when {
        state.keysChecking -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            CircularProgressIndicator(Modifier.size(16.dp), color = NxPalette.cream, strokeWidth = 2.dp)
            Text(stringResource(R.string.onb_waiting_check))
        }
        state.keysOk -> Line(NxPalette.ready, state.keysDetail)
        state.keysDetail.isNotEmpty() -> Line(NxPalette.danger, state.keysDetail)
    }
    // Disabled while a check runs, so a second file can't be picked during it.
    CapsuleButton(title, pick, enabled = !state.keysChecking)
    Hint(stringResource(R.string.onb_no_keys_file))
    QuietButton(stringResource(R.string.onb_skip_keys), state::skipKeys)
}

/** All ready, or the steps left undone. */
@Composable
private fun Done(f: ObFacts) {
    // Collects the titles of unmet steps, reusing the step title strings, so DONE lists them by
    // the same names.
    val left = listOfNotNull(
        R.string.onb_storage_access.takeIf { !f.storageOk },
        R.string.onb_runtime.takeIf { !f.envReady },
        R.string.onb_prod_keys.takeIf { !f.keysOk },
    )
    // All three facts met shows the ready text; otherwise one red-free unbuilt line is shown per
    // missing step.
    if (left.isEmpty()) {
        Line(NxPalette.ready, stringResource(R.string.onb_all_ready))
        Text(stringResource(R.string.onb_done_text))
    } else {
        Text(stringResource(R.string.onb_skipped_steps))
        left.forEach { Line(NxPalette.unbuilt, stringResource(it)) }
    }
    Hint(stringResource(R.string.onb_done_next))
}

@Composable
private fun Title(text: String) = Text(text, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)

@Composable
private fun Line(dot: Color, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        StatusDot(dot)
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}
