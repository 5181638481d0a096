package com.nx.android.ui.game

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.nx.android.R
import com.nx.android.ui.components.CapsuleButton
import com.nx.android.ui.components.QuietButton
import com.nx.android.ui.theme.GlassSheet

/**
 * The host's text request: one field starting at [initial], held to [max] characters (no limit
 * when [max] is 0 or less), answered with [onOk] or dismissed with [onCancel].
 */
@Composable
fun TextPrompt(title: String, initial: String, max: Int, onOk: (String) -> Unit, onCancel: () -> Unit) {
    val hold: (String) -> String = { if (max > 0) it.take(max) else it }
    var text by remember { mutableStateOf(hold(initial)) }
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)).clickable(onClick = onCancel),
        contentAlignment = Alignment.Center,
    ) {
        GlassSheet(Modifier.widthIn(max = 480.dp).padding(24.dp).clickable(enabled = false, onClick = {})) {
            Column(
                Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                OutlinedTextField(
                    value = text,
                    onValueChange = { text = hold(it) },
                    singleLine = true,
                    supportingText = if (max > 0) ({ Text("${text.length}/$max") }) else null,
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    QuietButton(stringResource(R.string.common_cancel), onCancel)
                    CapsuleButton(stringResource(R.string.common_ok), { onOk(text) })
                }
            }
        }
    }
}
