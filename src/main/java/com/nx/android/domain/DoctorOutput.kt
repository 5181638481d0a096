package com.nx.android.domain

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Finds and parses the JSON array of check rows in `nx2a doctor`'s stdout,
 * which may carry other text before the array. No Android deps.
 */
object DoctorOutput {

    /**
     * Parse the JSON array from doctor's stdout. Every `[` is tried as an array
     * start; the first one that parses to a non-empty array of objects wins.
     * Returns null if there is none.
     */
    fun rows(stream: String): JSONArray? {
        var idx = stream.indexOf('[')
        while (idx >= 0) {
            // nextValue reads one JSON value and leaves any text after it unread; a parse failure
            // or a non-array gives null, so the scan moves to the next bracket.
            runCatching { JSONTokener(stream.substring(idx)).nextValue() as? JSONArray }.getOrNull()
                ?.takeIf { it.length() > 0 && allObjects(it) }?.let { return it }
            // Resume just past this bracket, so a nested `[` is tried when the outer one was
            // rejected.
            idx = stream.indexOf('[', idx + 1)
        }
        return null
    }

    /** Every element is a JSON object (a real check list), not a scalar run. */
    private fun allObjects(arr: JSONArray): Boolean =
        (0 until arr.length()).all { arr.optJSONObject(it) != null }

    /** One row by [name], or null. */
    fun row(rows: JSONArray, name: String): JSONObject? {
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            // The first row with this name wins; a row without a name reads as "" here.
            if (row.optString("name") == name) return row
        }
        return null
    }
}
