/*
 * Picker choice between selecting a file or a directory.
 */
package com.nx.android.ui.components

enum class PickerMode { FILE, DIR }
