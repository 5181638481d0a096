package androidx.core.view

import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController

/** Stand-in for androidx.core's WindowCompat: hands on to the platform's Window API (API 30+). */
object WindowCompat {
    @JvmStatic
    fun setDecorFitsSystemWindows(window: Window, fits: Boolean) = window.setDecorFitsSystemWindows(fits)

    @JvmStatic
    fun getInsetsController(window: Window, view: View): WindowInsetsControllerCompat =
        WindowInsetsControllerCompat(window.insetsController)
}

/** Stand-in for androidx.core's WindowInsetsCompat: the inset type masks of the platform. */
class WindowInsetsCompat private constructor() {
    object Type {
        @JvmStatic
        fun systemBars(): Int = WindowInsets.Type.systemBars()
    }
}

/** Stand-in for androidx.core's WindowInsetsControllerCompat over the platform's controller. */
class WindowInsetsControllerCompat(private val controller: WindowInsetsController?) {
    var systemBarsBehavior: Int
        get() = controller?.systemBarsBehavior ?: BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        set(value) { controller?.systemBarsBehavior = value }

    fun hide(types: Int) { controller?.hide(types) }

    companion object {
        const val BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
