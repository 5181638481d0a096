/*
 * Describes one on-screen gamepad control by kind, button value, center, half-extents and radii.
 */
package com.nx.android.ui.game

import kotlin.math.min

// pad layout model

data class PadControl(val name: String, val kind: String, val btn: Long,
    val cx: Float, val cy: Float, val hw: Float, val hh: Float, val r: Float, val reach: Float, val enabled: Boolean = true, val s: Float) {
    /**
     * The smaller half-extent, so the largest circle fitting the box.
     */
    val inner get() = min(hw, hh)
    val isDpad get() = kind == "dpad"
    val isStick get() = kind == "stick"
    val isMenu get() = kind == "menu"
}
