package com.nx.android.data

import androidx.annotation.StringRes

/** A downloadable driver release: its zip [file], the user-facing [title], the
 *  driver's meta name, a string resource [note] and the download [url]. */
data class DriverRelease(
    val file: String,
    val title: String,
    val metaName: String,
    @StringRes val note: Int,
    val url: String,
)
