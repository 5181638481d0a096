/*
 * Holds the library screen's small composable pieces as lambda values, so callers can pass them
 * straight into slot parameters without writing new lambdas. The icons share an 18dp size and a
 * null content description, which marks them as decorative for accessibility services. Only the
 * delete icon overrides the tint.
 */
package com.nx.android.ui.library

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.nx.android.R
import com.nx.android.ui.theme.NxPalette

/** Composable lambdas shared by the library screen. */
object LibraryParts {

  /** Hint shown when the library is empty. */
  internal val emptyHint: @Composable () -> Unit = {
    Text(stringResource(R.string.lib_empty_hint), style = MaterialTheme.typography.bodyMedium)
  }

  /**
   * Down-arrow icon drawn with the default content tint. It has no description, so it should sit
   * next to text that explains it.
   */
  internal val arrowDownIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null, modifier = Modifier.size(18.dp))
  }

  /**
   * Document glyph with the same size and decorative treatment as the arrow.
   */
  internal val descriptionIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Description, contentDescription = null, modifier = Modifier.size(18.dp))
  }

  /** Delete icon, tinted with the danger color. */
  internal val deleteIcon: @Composable () -> Unit = {
    Icon(
      Icons.Filled.Delete,
      contentDescription = null,
      modifier = Modifier.size(18.dp),
      tint = NxPalette.danger,
    )
  }
}
