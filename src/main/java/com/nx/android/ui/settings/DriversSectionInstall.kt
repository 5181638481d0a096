package com.nx.android.ui.settings

import com.nx.android.R
import com.nx.android.data.Drivers
import com.nx.android.ui.failureText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Installs the driver [file] on the IO dispatcher. On success refreshes [state] and toasts
 * the installed driver's label; on failure toasts the failure reason.
 */
suspend fun installDriver(
  context: android.content.Context,
  file: java.io.File,
  state: com.nx.android.appstate.DriverState,
  actions: com.nx.android.ui.AppActions,
  locale: com.nx.android.data.AppLocale,
) {
  // Install runs on the IO dispatcher; withContext resumes on the caller's context, so refresh and
  // toasts run there.
  val r = withContext(Dispatchers.IO) { Drivers.install(context, file) }
  // onSuccess returns the same Result, so exactly one of the two branches runs.
  r.onSuccess {
    state.refresh(context)
    actions.onToast(locale.str(R.string.driver_installed, it.label))
  }.onFailure {
    actions.onToast(locale.str(R.string.lib_import_failed, failureText(locale, it)))
  }
}
