/*
 * Wraps the app's private SharedPreferences file, exposing the keys path and output dir as Compose
 * state so that any UI reading them recomposes when writeKeys or writeOut changes them. Other
 * settings go through typed getters and setters, and JSON objects and arrays are stored as strings
 * and parsed on each read. The output dir is migrated off legacy defaults when the store is built.
 */
package com.nx.android.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

class PrefsStore(ctx: Context) {
    val prefs: SharedPreferences = ctx.getSharedPreferences("nx2a", Context.MODE_PRIVATE)

    var keys by mutableStateOf(prefs.getString(KEYS, "") ?: "")
        private set
    var out by mutableStateOf(
        prefs.getString(OUT, null).let { saved ->
            if (saved != null && saved.trimEnd('/') in LEGACY_OUT_DIRS) {
                prefs.edit().putString(OUT, OUT_DEFAULT).apply()
            }
            // Re-read works because apply() updates the in-memory map at once, so a migrated value
            // already reads back as OUT_DEFAULT.
            prefs.getString(OUT, OUT_DEFAULT) ?: OUT_DEFAULT
        }
    )
        private set

    /**
     * State and the stored value both hold the trimmed path, so they stay equal.
     */
    fun writeKeys(path: String) {
        keys = path.trim(); prefs.edit().putString(KEYS, keys).apply()
    }

    fun writeOut(path: String) {
        out = path.trim(); prefs.edit().putString(OUT, out).apply()
    }

    fun str(key: String, def: String = "") = prefs.getString(key, def) ?: def
    fun bool(key: String, def: Boolean = false) = prefs.getBoolean(key, def)
    /**
     * Passing a null value removes the key.
     */
    fun put(key: String, value: String?) = prefs.edit().putString(key, value).apply()
    fun put(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    /**
     * A missing key or malformed stored text yields an empty object instead of throwing; array()
     * does the same with an empty array.
     */
    fun json(key: String): JSONObject =
        try {
            JSONObject(prefs.getString(key, "{}") ?: "{}")
        } catch (_: Exception) {
            JSONObject()
        }

    fun putJson(key: String, o: JSONObject) = prefs.edit().putString(key, o.toString()).apply()
    fun array(key: String): JSONArray =
        try {
            JSONArray(prefs.getString(key, "[]") ?: "[]")
        } catch (_: Exception) {
            JSONArray()
        }

    fun putArray(key: String, a: JSONArray) = prefs.edit().putString(key, a.toString()).apply()

    companion object {
        const val KEYS = "keys"
        const val OUT = "out"
        const val OUT_DEFAULT = "/sdcard/Download/ZLport"
        // Old default output dirs; a saved value here is reset to OUT_DEFAULT on read.
        val LEGACY_OUT_DIRS = listOf("/sdcard/Switch/Ports", "/sdcard/Download/nx2android")
        const val LEGACY_TOUCH = "touch"
        const val LEGACY_FPS60 = "fps60"
        const val LEGACY_EXPERIMENTAL = "experimental"
        const val PORT_HISTORY = "port.history"
        const val PORT_RUNNING = "port.running"
        const val HUD_STATS = "hud.stats"
        const val HUD_DEVICE = "hud.device"
        const val HUD_TEMP_F = "hud.temp.f"
        const val HUD_FIELDS = "hud.fields"
        const val LIB_EXTRA = "lib.extra"
        const val LIB_CONFIGS = "lib.configs"
        const val LIB_PORTS = "lib.ports"
        const val OB_STEP = "ob.step"
        const val OB_COMPLETED = "ob.completed"
        const val OB_LATER = "ob.later"
        const val LANG = "lang"
    }
}
