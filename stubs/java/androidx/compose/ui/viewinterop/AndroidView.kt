package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

/**
 * Stand-in for Android's AndroidView: desktop Compose cannot host an android View, so the view is made
 * and updated as Android would, and a TextView's text is shown as Compose text in its place.
 */
@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier, update: (T) -> Unit = {}) {
    val ctx = LocalContext.current
    val view = remember(ctx) { factory(ctx) }
    update(view)
    if (view is TextView) Text(view.text.toString(), modifier)
}
