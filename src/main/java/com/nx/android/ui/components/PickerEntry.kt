package com.nx.android.ui.components

import java.io.File

/**
 * One row of the file picker.
 */
internal data class PickerEntry(val file: File, val isDirectory: Boolean, val actionable: Boolean)
