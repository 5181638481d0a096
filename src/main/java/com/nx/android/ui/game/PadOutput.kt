package com.nx.android.ui.game

/** [PadRouter.route] result sink, owned by the caller and reused across frames.
 *  [ids]/[xs]/[ys] are the pointers no control claimed. When there are none they
 *  point at the shared EMPTY arrays, so that frame allocates nothing. */
class PadOutput {
    var buttons = 0L
    /**
     * Stick axes range -32767..32767, with y positive upward, the reverse of the screen-y knobs.
     */
    var lx = 0
    var ly = 0
    var rx = 0
    var ry = 0
    var ids: IntArray = EMPTY_IDS
    var xs: FloatArray = EMPTY_F
    var ys: FloatArray = EMPTY_F

    companion object {
        val EMPTY_IDS = IntArray(0)
        val EMPTY_F = FloatArray(0)
    }
}
