/*
 * Converts one line of engine output into a PortEvent; anything whose trimmed text does not start
 * with a brace, or is not valid JSON, yields null so non-event lines are skipped.
 */
package com.nx.android.domain

import org.json.JSONObject

object PortEvents {
    /** Parse une ligne JSON ; null si ce n'est pas un événement. */
    fun parse(line: String): PortEvent? {
        if (!line.trim().startsWith("{")) return null
        return try {
            val j = JSONObject(line.trim())
            // Absent keys fall back to empty strings, stage 0 and frac -1; engine keys msg and
            // package feed message and pkg.
            PortEvent(
                kind = j.optString("kind"),
                message = j.optString("msg"),
                stage = j.optInt("stage"),
                stages = j.optInt("stages"),
                name = j.optString("name"),
                step = j.optString("step"),
                frac = if (j.has("frac")) j.optDouble("frac", -1.0).toFloat() else -1f,
                apk = j.optString("apk"),
                data = j.optString("data"),
                pkg = j.optString("package")
            )
        } catch (_: Exception) { null }
    }
}
