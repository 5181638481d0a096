package com.nx.android.data

import java.io.File

// a selectable runtime pointing at its `library`. label drops the version when it is blank.
data class Driver(val id: String, val name: String, val version: String, val vendor: String, val library: File, val shipped: Boolean = false) {
    /**
     * e.g. version "1.2" gives "name · 1.2"; blank gives name.
     */
    val label: String get() = if (version.isBlank()) name else "$name · $version"
}
