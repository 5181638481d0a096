package com.nx.android.domain

import org.json.JSONArray

/**
 * Turns the array `nx2a doctor --json` prints into the status board. Pure
 * functions so the UI layer is a plain renderer.
 */
object EnvCheck {

    /** Tri-state row colour — OK / advisory hint / blocking failure. */
    enum class Level { OK, HINT, BAD }

    /**
     * The top chip: READY iff [envReady] AND the prod.keys keyset is installed.
     */
    enum class Chip { CHECKING, READY, NOT_READY }

    data class Row(val name: String, val level: Level, val detail: String, val fix: String = "")

    /** Rows that the full status view does not show. */
    const val KEYS_ROW = "prod.keys"
    const val ADB_ROW = "adb"

    /**
     * Never yields CHECKING.
     */
    fun chip(envReady: Boolean, keysOk: Boolean): Chip =
        if (envReady && keysOk) Chip.READY else Chip.NOT_READY

    /** The strip rows for the full status view, in doctor's own order. */
    fun rows(json: JSONArray): List<Row> = buildList {
        for (i in 0 until json.length()) {
            // Non-object elements are skipped.
            val o = json.optJSONObject(i) ?: continue
            val name = o.optString("name")
            if (name.isEmpty() || name == KEYS_ROW || name == ADB_ROW) continue
            // A row without `ok` reads as false, and one without `required` counts as required, so
            // an unmarked failing row is BAD.
            val ok = o.optBoolean("ok")
            // An optional row that fails is advisory (HINT), not blocking.
            val level = if (ok) Level.OK else if (o.optBoolean("required", true)) Level.BAD else Level.HINT
            // The fix text is kept only for failing rows.
            add(Row(name, level, o.optString("detail"), if (ok) "" else o.optString("fix")))
        }
    }
}
