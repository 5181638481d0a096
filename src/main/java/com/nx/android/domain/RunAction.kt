package com.nx.android.domain

/** Which launch button a row shows. */
enum class RunAction {
    RESUME,
    START,
}
