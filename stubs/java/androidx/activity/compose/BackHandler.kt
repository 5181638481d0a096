package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

/**
 * Stand-in for androidx.activity.compose.BackHandler: while composed and enabled, the activity's Back
 * goes to [onBack]; the most recently composed handler wins.
 */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val activity = LocalContext.current as? ComponentActivity ?: return
    val current = rememberUpdatedState(onBack)
    DisposableEffect(activity, enabled) {
        val handler: () -> Unit = { current.value() }
        if (enabled) activity.backHandlers.add(handler)
        onDispose { activity.backHandlers.remove(handler) }
    }
}
