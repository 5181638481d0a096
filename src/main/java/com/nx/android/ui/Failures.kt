package com.nx.android.ui

import com.nx.android.R
import com.nx.android.data.AppLocale
import com.nx.android.data.Drivers
import com.nx.android.data.SaveBackup

/**
 * What went wrong, in [locale].
 *
 * A `when` with no `else`, so a refusal added later is a compile error instead of an
 * untranslated string.
 */
fun failureText(locale: AppLocale, e: Throwable): String = when (e) {
    is Drivers.Refused -> when (e.refusal) {
        Drivers.Refusal.NO_DRIVER -> locale.str(R.string.driver_refused_no_driver)
        Drivers.Refusal.NO_LIBRARY -> locale.str(R.string.driver_refused_no_library)
        Drivers.Refusal.NOT_A_DRIVER -> locale.str(R.string.driver_refused_not_a_driver)
        Drivers.Refusal.BUILT_IN -> locale.str(R.string.driver_refused_built_in)
    }
    is SaveBackup.Refused -> when (e.refusal) {
        // Matched before the else branch, so these refusals never surface as a raw exception
        // message.
        SaveBackup.Refusal.TOO_MANY_ENTRIES -> locale.str(R.string.save_pkg_too_many)
        // A null entry still formats, with an empty argument in place of the path.
        SaveBackup.Refusal.BAD_PATH -> locale.str(R.string.save_pkg_bad_path, e.entry ?: "")
        SaveBackup.Refusal.PATH_ESCAPES -> locale.str(R.string.save_pkg_escapes, e.entry ?: "")
        SaveBackup.Refusal.TOO_BIG -> locale.str(R.string.save_pkg_too_big)
    }
    else -> e.message ?: locale.str(R.string.common_error_unknown_reason)
}
