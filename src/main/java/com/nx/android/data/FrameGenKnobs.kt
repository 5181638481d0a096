/*
 * Holds mutable frame generation settings and turns them into environment lines; the fields keep
 * whatever was set, and only envLines clamps them, through the companion functions.
 */
package com.nx.android.data

data class FrameGenKnobs(var on: Boolean, var mult: Int, var target: Int, var flow: Int) {

    /** The environment lines for frame generation. Empty when generation is off. */
    fun envLines(dllPath: String?): Array<String> {
        if (!on) return emptyArray()
        val lines = mutableListOf<String>()
        lines.add("DM_LSFG=1")
        lines.add("DM_LSFG_MULT=${clampMult(mult)}")
        // A negative target becomes 0; any other value passes unchanged, even one outside TARGETS,
        // e.g. 75 stays 75.
        lines.add("DM_LSFG_TARGET=${if (target < 0) 0 else target}")
        lines.add("DM_LSFG_FLOW=${clampFlow(flow)}")
        if (dllPath != null) lines.add("DM_LSFG_DLL=$dllPath")
        return lines.toTypedArray()
    }

    companion object {
        val MULTS = intArrayOf(2, 3, 4)
        val TARGETS = intArrayOf(0, 60, 90, 120)
        val FLOWS = intArrayOf(0, 25, 50, 75, 100)

        // Clamp to the supported ranges.
        fun clampMult(mult: Int): Int = if (mult < 2) 2 else if (mult > 4) 4 else mult
        /**
         * Traced: -3 gives 0, 10 gives 25, 40 stays 40, 150 gives 100.
         */
        fun clampFlow(flow: Int): Int {
            if (flow <= 0) return 0
            if (flow < 25) return 25
            if (flow > 100) return 100
            return flow
        }
    }
}
