package com.nx.android.domain

/** NX's release stages, ordered from least to most ready; `FINAL` is the stable build. */
enum class Stage(val rank: Int) {
    /**
     * A higher rank means a more ready release.
     */
    ALPHA(0), BETA(1), RC(2), FINAL(3);

    /**
     * Matching ignores case. An unknown stage name yields null, which makes UpdateVersion.parse
     * reject the whole tag.
     */
    companion object {
        /** The stage named in an NX version suffix (`-alpha6` → [ALPHA]); blank is [FINAL]. */
        fun of(name: String): Stage? = when (name.lowercase()) {
            "alpha" -> ALPHA
            "beta" -> BETA
            "rc" -> RC
            "" -> FINAL
            else -> null
        }
    }
}
