package com.nx.android.ui.game

import kotlin.math.max
import kotlin.math.min

/** Keep the FULL shape inside the surface (cy is in height units → extent 1f for vertical). */
fun padDragPos(p: Float, half: Float, extent: Float): Float {
    // A shape wider than the extent is centered, e.g. extent 1, half 0.1 → range [0.1, 0.9].
    val lo = min(half, extent / 2f)
    return min(max(p, lo), extent - lo)
}

/**
 * Scales the control's half-extents and corner radius by size / old size and places it at (cx, cy).
 * `reach` is rederived, not scaled: buttons and menus get max(0.25 · inner, 0.045 · scale − inner),
 * other kinds half the inner radius.
 */
fun padResized(c: PadControl, size: Float, scale: Float, cx: Float = c.cx, cy: Float = c.cy): PadControl {
    // An s of zero or below counts as 1; size 1.5 over s 0.75 gives k = 2.
    val k = size / (if (c.s > 0f) c.s else 1f)
    val hw = c.hw * k; val hh = c.hh * k
    val inner = min(hw, hh)
    val reach = if (c.kind == "button" || c.kind == "menu") max(0.25f * inner, 0.045f * scale - inner)
               else 0.5f * inner
    return c.copy(cx = cx, cy = cy, hw = hw, hh = hh, r = c.r * k, reach = reach, s = size)
}

const val PAD_SIZE_MIN = 0.5f
const val PAD_SIZE_MAX = 2.0f
