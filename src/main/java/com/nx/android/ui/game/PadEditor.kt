/*
 * Compose overlay for editing a game pad layout, drawn as a full-screen gesture layer under a top
 * bar and two dialogs. Touches go to PadEditorPointerInputHandler, which receives the live State
 * holders for both dialogs along with the control list and the drag callbacks. The Controls panel
 * turns each non-menu control on or off by name. The size dialog edits one control's scale by list
 * index: slider moves and Reset only call onSizePreview. Closing it with Apply, Cancel or a
 * dismiss calls exactly one of onSizeCommit or onSizeCancel.
 */
package com.nx.android.ui.game

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nx.android.R
import kotlin.math.roundToInt

/**
 * Editor de layout do pad: arrastar controles, ajustar a escala de um
 * controle (slider com passos de 0.05x + reset 1.0x) e ligar/desligar
 * controles no painel de controles.
 */
internal const val DRAG_SLOP = 0.02f
/**
 * Slider steps count the stops between the two ends, so 29 splits PAD_SIZE_MIN..PAD_SIZE_MAX into
 * 30 equal intervals. A 0.05x step therefore needs the range to span 1.5.
 */
private const val SCALE_STEPS = 29

/**
 * The control list is read through a lambda each time it is used, so the panel and dialog show the
 * caller's current values. Scale changes and enabled toggles only go out through the callbacks and
 * are never stored here, apart from the slider's working value.
 */
@Composable
fun PadEditor(
    controls: () -> List<PadControl>,
    onDrag: (idx: Int, cx: Float, cy: Float) -> Unit,
    onDrop: (idx: Int, cx: Float, cy: Float) -> Unit,
    onSizePreview: (idx: Int, s: Float) -> Unit,
    onSizeCommit: (idx: Int, s: Float) -> Unit,
    onSizeCancel: (idx: Int) -> Unit,
    onControlEnabled: (name: String, enabled: Boolean) -> Unit,
    onDone: () -> Unit,
) {
    // Index of the control whose size dialog is open, or -1 when none is. The State object itself
    // is kept, not just the delegated value, so the gesture handler can read and write the current
    // value.
    val dialogState = remember { mutableIntStateOf(-1) }
    var dialogCtl by dialogState
    // Same pattern for the Controls panel, so the handler can see whether the panel is open.
    val controlsState = remember { mutableStateOf(false) }
    var showControls by controlsState

    // Children of this Box are drawn in order, so the top bar and the dialogs sit above the
    // gesture layer and receive touches on their own area first.
    Box(Modifier.fillMaxSize()) {
        // Camada de gestos: arrastar e tocar nos controles.
        Box(
            Modifier
                .fillMaxSize()
                // Keyed on both dialog states, so the gesture coroutine restarts whenever a
                // dialog opens or closes. The handler reads the current values rather than the
                // values captured at start.
                .pointerInput(dialogCtl, showControls, PadEditorPointerInputHandler(
                    dialogCtl = dialogState,
                    showControls = controlsState,
                    controls = controls,
                    onDrag = onDrag,
                    onDrop = onDrop,
                ))
        )

        Row(
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight lets the hint take the width left over after the two buttons.
            Text(
                stringResource(R.string.editor_hint),
                color = Color.White.copy(alpha = .7f),
                fontSize = 12.sp,
                modifier = Modifier.weight(1f).padding(end = 8.dp)
            )
            TextButton(
                onClick = { showControls = true },
                modifier = Modifier
                    .padding(end = 8.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color.Black.copy(alpha = .55f))
            ) {
                Text(
                    stringResource(R.string.editor_controls),
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // clickable comes before padding, so the whole padded pill reacts to a tap, not just
            // the text.
            Box(
                Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Color.Black.copy(alpha = .55f))
                    .clickable { onDone() }
                    .padding(horizontal = 18.dp, vertical = 9.dp)
            ) {
                Text(
                    stringResource(R.string.editor_done),
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // Painel "Controles" — switches por controle.
        if (showControls) {
            AlertDialog(
                onDismissRequest = { showControls = false },
                title = { Text(stringResource(R.string.editor_controls)) },
                text = {
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        for (c in controls()) {
                            // Menu controls get no switch here, so this panel cannot disable them.
                            if (c.isMenu) continue
                            // The whole row is the toggle target and carries the switch role. The
                            // Switch below has no handler and only displays c.enabled. It changes
                            // only after the caller updates the control through onControlEnabled.
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .toggleable(
                                        value = c.enabled,
                                        role = Role.Switch,
                                        onValueChange = { on -> onControlEnabled(c.name, on) },
                                    )
                                    .padding(vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(padControlName(c), modifier = Modifier.weight(1f))
                                Switch(c.enabled, onCheckedChange = null)
                            }
                        }
                    }
                },
                confirmButton = {
                    TextButton(onClick = { showControls = false }) {
                        Text(stringResource(R.string.editor_close))
                    }
                }
            )
        }

        // Nothing in this function sets a non-negative index. It arrives through dialogState,
        // which only the gesture handler receives.
        if (dialogCtl >= 0) {
            // If the index no longer fits the list, the dialog is skipped for this composition and
            // dialogCtl keeps its value.
            val c = controls().getOrNull(dialogCtl) ?: return@Box
            // Keyed on the index, so the slider starts from the control's stored scale c.s
            // whenever the dialog opens or switches to another control.
            var scale by remember(dialogCtl) { mutableFloatStateOf(c.s) }
            // A dismiss (back or tap outside) acts like Cancel. Each close path uses dialogCtl in
            // the callback before resetting it to -1.
            AlertDialog(
                onDismissRequest = { onSizeCancel(dialogCtl); dialogCtl = -1 },
                title = { Text(padControlName(c)) },
                text = {
                    Column(
                        Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            formatScale(scale),
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        // Every move is sent as a preview so the pad can show the new size live.
                        // Only Apply makes it final.
                        Slider(
                            value = scale,
                            onValueChange = { v ->
                                scale = v
                                onSizePreview(dialogCtl, v)
                            },
                            valueRange = PAD_SIZE_MIN..PAD_SIZE_MAX,
                            steps = SCALE_STEPS,
                        )
                    }
                },
                confirmButton = {
                    TextButton(onClick = {
                        onSizeCommit(dialogCtl, scale)
                        dialogCtl = -1
                    }) { Text(stringResource(R.string.editor_apply)) }
                },
                dismissButton = {
                    Row {
                        // Reset only previews 1.0x. Apply is still needed to keep it, and Cancel
                        // discards it like any other preview.
                        TextButton(onClick = {
                            scale = 1f
                            onSizePreview(dialogCtl, 1f)
                        }) { Text(stringResource(R.string.editor_reset)) }
                        TextButton(onClick = {
                            onSizeCancel(dialogCtl)
                            dialogCtl = -1
                        }) { Text(stringResource(R.string.editor_cancel)) }
                    }
                }
            )
        }
    }
}

/** Nome localizado de um controle. */
@Composable
internal fun padControlName(c: PadControl): String = when {
    // Kind is checked before name, so a stick, dpad or menu gets its kind label whatever its name.
    // Any stick not named "stick_r" gets the left stick label.
    c.kind == "stick" -> stringResource(
        if (c.name == "stick_r") R.string.editor_ctl_stick_r else R.string.editor_ctl_stick_l
    )
    c.kind == "dpad" -> stringResource(R.string.editor_ctl_dpad)
    c.kind == "menu" -> stringResource(R.string.editor_ctl_menu)
    c.name == "minus" -> stringResource(R.string.editor_ctl_minus)
    c.name == "plus" -> stringResource(R.string.editor_ctl_plus)
    // L3 and R3 are fixed strings and are not localized.
    c.name == "ls" -> "L3"
    c.name == "rs" -> "R3"
    else -> c.name.uppercase()
}

/**
 * v * 20 rounded counts 0.05 steps, and an even count means a multiple of 0.1. For example, 1.25
 * gives 25 (odd), shown as "1.25x". A float such as 1.2999999 gives 26 (even), shown as "1.3x".
 * format uses the default locale, so the decimal separator may be a comma.
 */
private fun formatScale(v: Float): String {
    // Uma casa decimal quando múltiplo de 0.1, senão duas.
    val isMulOf01 = (v * 20).roundToInt() % 2 == 0
    return if (isMulOf01) "%.1fx".format(v) else "%.2fx".format(v)
}
