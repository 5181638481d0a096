/*
 * Declares the Kotlin side of the native engine's JNI entry points: engine start and hold, surface
 * hand-off, pad input and layout, menu and frame-generation settings, performance samples, raw
 * motion and key events, text entry and display settings. Every function is `external` and
 * `@JvmStatic`, so the Kotlin object has no state of its own. Several queries return a String or
 * LongArray that callers must parse.
 */
package com.nx.android.game

import android.content.Context
import android.view.Surface

/** JNI bridge into the native engine. */
object Native {
    /** Capability bits reported by [frontCaps]. */
    const val FRONT_CAPS_PLAYER = 1
    /**
     * PERF takes a separate bit from PLAYER (1), so frontCaps can OR them together: 3 means both
     * are present.
     */
    const val FRONT_CAPS_PERF = 2

    @JvmStatic
    external fun hold(on: Boolean)

    @JvmStatic
    external fun start(
        pack: String,
        internal: String,
        titleId: String?,
        dpi: Int,
        env: Array<String>,
        ctx: Context,
    ): Boolean

    @JvmStatic
    external fun setSurface(surface: Surface?)

    /** [ids], [xs] and [ys] describe the touch pointers, one entry each. */
    @JvmStatic
    external fun padInput(
        buttons: Long,
        lx: Int,
        ly: Int,
        rx: Int,
        ry: Int,
        ids: IntArray,
        xs: FloatArray,
        ys: FloatArray,
    )

    /** Mirror the Kotlin pad-visibility state into the native layout. */
    @JvmStatic
    external fun padPrefs(shown: Boolean, opacity: Int)

    @JvmStatic
    external fun padLayout(): String

    @JvmStatic
    external fun padLayoutSet(ctl: Int, x: Float, y: Float, size: Float)

    @JvmStatic
    external fun padLayoutReset()

    /** Save the live pad layout. */
    @JvmStatic
    external fun padLayoutSave()

    @JvmStatic
    external fun menuState(): String

    @JvmStatic
    external fun menuSaves(): String

    @JvmStatic
    external fun menuExport()

    @JvmStatic
    external fun menuExportNote(): String

    @JvmStatic
    external fun menuImport(name: String): Boolean

    @JvmStatic
    external fun menuGet(what: Int): Int

    /**
     * The value is a Double here, while menuGet reads the same `what` selector back as an Int.
     */
    @JvmStatic
    external fun menuSet(what: Int, v: Double)

    @JvmStatic
    external fun frameGenSet(on: Boolean, mult: Int,
                             target: Int, flow: Int)

    @JvmStatic
    external fun frameGenStatus(): String

    /** Capability bits [FRONT_CAPS_PLAYER] | [FRONT_CAPS_PERF]. */
    @JvmStatic
    external fun frontCaps(): Int

    @JvmStatic
    external fun perfSample(): LongArray

    @JvmStatic
    external fun padDevices(count: Int)

    /** Android activity lifecycle event mirrored into the engine. */
    @JvmStatic
    external fun lifecycle(ev: Int)

    /**
     * ids, xs and ys are parallel per-pointer arrays.
     */
    @JvmStatic
    external fun motion(source: Int, device: Int, action: Int, ids: IntArray,
                        xs: FloatArray, ys: FloatArray, axis: FloatArray): Boolean

    @JvmStatic
    external fun key(device: Int, source: Int, code: Int, action: Int, meta: Int,
                     repeat: Int): Boolean

    @JvmStatic
    external fun menuEditOpen()

    @JvmStatic
    external fun textRequest(): String

    /**
     * text may be null.
     */
    @JvmStatic
    external fun textResult(ok: Boolean, text: String?)

    @JvmStatic
    external fun displaySet(what: Int, value: Int)

    @JvmStatic
    external fun displayGet(what: Int): Int
}
