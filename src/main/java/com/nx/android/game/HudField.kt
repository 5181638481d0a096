package com.nx.android.game

/** One pickable HUD field. [key] is the stable persisted id. */
enum class HudField(val key: String) {
    /**
     * Keys are persisted and matched exactly, so changing one drops it from saved selections;
     * declaration order sets HUD line order.
     */
    FPS("FPS"),
    FRAME_TIME("FT"), // frame time, ms/frame
    CPU("CPU"),
    GPU("GPU"),
    APP_RAM("RAM"),
    SYS_RAM("MEM"),
    TEMP("TEMP"),
    POWER("POWER");

    companion object {
        /** The default selection. */
        val DEFAULT: Set<HudField> = setOf(FPS, TEMP)

        /** Parse stored keys; unknown keys are ignored. */
        fun of(keys: Collection<String>): Set<HudField> =
            keys.mapNotNullTo(mutableSetOf()) { k -> entries.firstOrNull { it.key == k } }

        fun keys(fields: Collection<HudField>): String = fields.joinToString(",") { it.key }
    }
}
