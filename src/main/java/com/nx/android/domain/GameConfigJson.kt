/*
 * Converts GameConfig to and from JSON. decode reads the same keys encode writes, such as exp for
 * experimental and alias for headroom.
 */
package com.nx.android.domain

import org.json.JSONException
import org.json.JSONObject

/**
 * Per-title launch config as JSON.
 */
object GameConfigJson {
    @Throws(JSONException::class)
    fun encode(c: GameConfig): JSONObject = JSONObject()
        .put("touch", c.touch)
        .put("fps60", c.fps60)
        .put("exp", c.experimental)
        .put("alias", c.aliasHeadroom)
        .put("vulkanDriver", c.vulkanDriver)

    /**
     * Missing keys fall back to GameConfig's defaults: false, ALIAS_AUTO and an empty driver.
     */
    fun decode(o: JSONObject) = GameConfig(
        touch = o.optBoolean("touch"),
        fps60 = o.optBoolean("fps60"),
        experimental = o.optBoolean("exp"),
        aliasHeadroom = o.optInt("alias", ALIAS_AUTO),
        vulkanDriver = o.optString("vulkanDriver", ""),
    )
}
