package com.nx.android.data

import android.content.Context

// app version: the installed package's versionName, or "" when unavailable.
object AppVersion {
    fun of(context: Context): String = try {
        // versionName may be null; that and any lookup failure yield "".
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    } catch (_: Exception) {
        ""
    }
}
