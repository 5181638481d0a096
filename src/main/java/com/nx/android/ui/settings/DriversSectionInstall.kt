package com.nx.android.ui.settings

import android.content.Context
import com.nx.android.R
import com.nx.android.appstate.DriverState
import com.nx.android.data.AppLocale
import com.nx.android.data.Drivers
import com.nx.android.ui.AppActions
import com.nx.android.ui.failureText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Installs the driver [file] on the IO dispatcher. On success refreshes [state] and toasts
 * the installed driver's label; on failure toasts the failure reason.
 */
suspend fun installDriver(
  context: Context,
  file: File,
  state: DriverState,
  actions: AppActions,
  locale: AppLocale,
) {
  // Install runs on the IO dispatcher; withContext resumes on the caller's context, so refresh and
  // toasts run there.
  // onSuccess returns the same Result, so exactly one of the two branches runs.
  withContext(Dispatchers.IO) { Drivers.install(context, file) }.onSuccess {
    state.refresh(context)
    actions.onToast(locale.str(R.string.driver_installed, it.label))
  }.onFailure {
    actions.onToast(locale.str(R.string.lib_import_failed, failureText(locale, it)))
  }
}
