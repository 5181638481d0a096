package androidx.compose.ui.res

import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalResources
import org.jetbrains.skia.Image

/** Stand-in for Android's painterResource: decodes the drawable's image file through android Resources. */
@Composable
fun painterResource(@DrawableRes id: Int): Painter {
    val res = LocalResources.current
    return remember(res, id) {
        val bytes = res.openRawResource(id).use { it.readBytes() }
        BitmapPainter(Image.makeFromEncoded(bytes).toComposeImageBitmap())
    }
}
