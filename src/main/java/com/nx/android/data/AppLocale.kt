/*
 * Keeps the chosen language mode in Compose state, read from prefs at construction and written
 * back by pick. resources() rebuilds a localized Resources only when the mode or revision differs
 * from the cached pair. After a system configuration change, configurationChanged() must be
 * called, or the cache keeps serving stale strings; str() formats through that result.
 */
package com.nx.android.data

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import java.util.Locale

// Session language override. Compose-observable, persisted to prefs under key "lang": ""/"zh"/"en".
// resources() resolves against a Resources localized through a configuration context (LocaleList),
// cached until the mode or the configuration revision changes.
class AppLocale(private val base: Context, private val prefs: PrefsStore) {
    enum class Mode(val code: String) {
        SYSTEM(""), ZH("zh"), EN("en");

        companion object {
            /**
             * Unknown or empty codes fall back to SYSTEM, e.g. "fr" gives SYSTEM.
             */
            fun of(code: String): Mode = entries.firstOrNull { it.code == code } ?: SYSTEM
        }
    }

    private val modeState = mutableStateOf(Mode.of(prefs.str(PrefsStore.LANG)))

    var mode: Mode
        get() = modeState.value
        /**
         * The setter is private, so pick is the only way to change the mode, which keeps state and
         * prefs in step.
         */
        private set(v) {
            modeState.value = v
        }

    fun pick(m: Mode) {
        mode = m
        prefs.put(PrefsStore.LANG, m.code)
    }

    private var cached: Resources? = null
    private var cachedMode: Mode? = null

    val locale: Locale?
        get() = when (mode) {
            // null means no override, so resources() keeps the base configuration's locales.
            Mode.SYSTEM -> null
            Mode.ZH -> Locale.SIMPLIFIED_CHINESE
            Mode.EN -> Locale.US
        }

    private val revisionState = mutableIntStateOf(0)

    private var revision: Int
        get() = revisionState.intValue
        set(v) {
            revisionState.intValue = v
        }

    // invalidates the cached Resources after a system configuration change
    fun configurationChanged() {
        revision++
    }

    private var cachedRevision = -1

    fun resources(): Resources {
        val m = mode
        val rev = revision
        // A cache hit needs both mode and revision to match. Both are read from Compose state, so
        // a composable caller recomposes when either changes.
        cached?.let { if (cachedMode == m && cachedRevision == rev) return it }
        val cfg = Configuration(base.resources.configuration)
        locale?.let { cfg.setLocales(LocaleList(it)) }
        val res = base.createConfigurationContext(cfg).resources
        cached = res
        cachedMode = m
        cachedRevision = rev
        return res
    }

    fun str(id: Int, vararg args: Any?): String = resources().getString(id, *args)
}
