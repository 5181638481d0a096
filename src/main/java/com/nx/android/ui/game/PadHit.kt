package com.nx.android.ui.game

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

object PadHit {
    /**
     * Index of the enabled control whose rounded-rect distance to (x, y) is within its reach and whose
     * score, normalized by its inner radius plus reach, is lowest; -1 if none.
     */
    fun at(ctrls: List<PadControl>, x: Float, y: Float, H: Float): Int {
        var best = -1
        var bd = Float.MAX_VALUE
        for (i in ctrls.indices) {
            val c = ctrls[i]
            if (!c.enabled) continue
            val hw = c.hw * H; val hh = c.hh * H; val r = c.r * H; val reach = c.reach * H
            val dx = x - c.cx * H; val dy = y - c.cy * H
            val qx = abs(dx) - hw + r; val qy = abs(dy) - hh + r
            val ox = max(qx, 0f); val oy = max(qy, 0f)
            // Signed distance to the rounded rect: negative inside, zero on the edge.
            val cd = (sqrt(ox * ox + oy * oy) + min(max(qx, qy), 0f)) - r   // <0 inside
            val inner = min(hw, hh)
            // Strict comparisons: an equal score keeps the earlier index.
            if (cd < reach) {
                // 0 at the center of a rect, 1 at the edge of reach, so controls of different
                // sizes compare fairly.
                val d = (cd + inner) / (inner + reach)
                if (d < bd) { bd = d; best = i }
            }
        }
        return best
    }
}
