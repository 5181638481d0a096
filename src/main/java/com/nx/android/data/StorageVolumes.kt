/*
 * Builds the list of storage roots to offer, each paired with a label from locale.str: first the
 * primary external storage directory if it is a directory, then each other volume root that
 * getExternalFilesDirs reports.
 */
package com.nx.android.data

import android.content.Context
import android.os.Environment
import com.nx.android.R
import java.io.File

object StorageVolumes {
    fun list(ctx: Context, locale: AppLocale): List<Pair<String, File>> {
        val out = mutableListOf<Pair<String, File>>()
        val internal = Environment.getExternalStorageDirectory()
        if (internal.isDirectory) out += locale.str(R.string.storage_internal) to internal

        for (dir in ctx.getExternalFilesDirs(null)) {
            // An app directory such as /storage/ABCD-1234/Android/data/pkg/files gives the root
            // /storage/ABCD-1234, labelled with ABCD-1234. Null entries and paths outside
            // /storage/ are skipped, as are roots equal to internal storage or already listed.
            val root = dir?.path?.takeIf { it.startsWith("/storage/") }
                ?.substringBefore("/Android/data") ?: continue
            if (root == internal.path) continue
            if (out.any { it.second.path == root }) continue
            if (File(root).isDirectory) out += locale.str(R.string.storage_sd_card, root.substringAfterLast('/')) to File(root)
        }
        return out
    }
}
