/*
 * Bundles a picker's mode, extension filter, start location, title and result callback.
 */
package com.nx.android.ui.components

import java.io.File

data class PickerRequest(
    val mode: PickerMode,
    val extensions: Set<String>,
    val initial: File?,
    val title: String,
    val onPicked: (File) -> Unit,
)
