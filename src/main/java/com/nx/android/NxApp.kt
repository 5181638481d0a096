/*
 * Owns the single container that the activity and port service share.
 */
package com.nx.android

import android.app.Application

/// The host Application; it lazily builds the shared [AppContainer].
class NxApp : Application() {
    val container: AppContainer by lazy { AppContainer(this) }
}
