/*
 * Lists the game drawer's two tabs, each with its label string resource.
 */
package com.nx.android.ui.game

import androidx.annotation.StringRes
import com.nx.android.R

enum class DrawerTab(@StringRes val label: Int) { DISPLAY(R.string.drawer_tab_display), CONTROLS(R.string.drawer_tab_controls) }
