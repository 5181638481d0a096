package com.nx.android.ui.components

import java.io.File

/**
 * Private to this file, so other files in the package cannot use it.
 */
private data class PickerEntry(val file: File, val isDirectory: Boolean, val actionable: Boolean)
