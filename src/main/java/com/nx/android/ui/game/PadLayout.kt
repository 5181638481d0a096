/*
 * Holds a pad layout and builds it from JSON. parse reads the root fields and each entry of the
 * controls array into a PadControl. Any missing key falls back to a fixed default.
 */
package com.nx.android.ui.game

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class PadLayout(
    val name: String = "tablet",
    val ver: Int = -1,
    val opacity: Int = 60,
    val w: Float = 0f,
    val h: Float = 0f,
    val scale: Float = 1f,
    val controls: List<PadControl> = emptyList(),
) {
    companion object {
        /**
         * Only malformed JSON throws, from the JSONObject constructor. Missing or wrongly typed
         * keys fall back through the opt getters.
         */
        @Throws(JSONException::class)
        fun parse(json: String): PadLayout {
            val root = JSONObject(json)
            // Without a controls array, every root field is dropped and an all-default layout is
            // returned.
            val arr: JSONArray = root.optJSONArray("controls") ?: return PadLayout()
            val out = ArrayList<PadControl>(arr.length())
            for (i in 0 until arr.length()) {
                // Entries that are not objects are skipped, so output indices can differ from
                // array indices.
                val o = arr.optJSONObject(i) ?: continue
                // The short keys n, k and b fill name, kind and btn. kind defaults to button and s
                // to 1, and the other numbers default to 0.
                out += PadControl(
                    name = o.optString("n"),
                    kind = o.optString("k", "button"),
                    btn = o.optLong("b"),
                    cx = o.optDouble("cx", 0.0).toFloat(),
                    cy = o.optDouble("cy", 0.0).toFloat(),
                    hw = o.optDouble("hw", 0.0).toFloat(),
                    hh = o.optDouble("hh", 0.0).toFloat(),
                    r = o.optDouble("r", 0.0).toFloat(),
                    reach = o.optDouble("reach", 0.0).toFloat(),
                    s = o.optDouble("s", 1.0).toFloat(),
                )
            }
            // The root key layout supplies name. ver falls back to -1 and opacity to 60.
            return PadLayout(
                name = root.optString("layout", "tablet"),
                ver = root.optInt("ver", -1),
                opacity = root.optInt("opacity", 60),
                w = root.optDouble("w", 0.0).toFloat(),
                h = root.optDouble("h", 0.0).toFloat(),
                scale = root.optDouble("scale", 1.0).toFloat(),
                controls = out,
            )
        }
    }
}
