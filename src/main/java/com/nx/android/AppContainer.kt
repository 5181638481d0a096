/*
 * Creates the app-wide state objects once, from the Application. Preferences, environment and
 * locale are built first because the later objects take them as arguments. Onboarding reads the
 * storage flag and starts environment re-checks through lambdas, so it always sees the current
 * values.
 */
package com.nx.android

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.nx.android.appstate.DriverState
import com.nx.android.appstate.LibraryState
import com.nx.android.appstate.OnboardingState
import com.nx.android.appstate.PlayerState
import com.nx.android.appstate.PortState
import com.nx.android.appstate.UpdateState
import com.nx.android.data.AppLocale
import com.nx.android.data.Env
import com.nx.android.data.Player
import com.nx.android.data.PrefsStore
import com.nx.android.ui.env.EnvCheckState

/**
 * Composition root: app-scoped singletons created once from the Application.
 */
class AppContainer(app: NxApp) {
    /**
     * This is created first because port, envCheck, onboarding and library all take prefs, so it
     * must be declared above them.
     */
    val prefs = PrefsStore(app)
    val env = Env(app)
    val locale = AppLocale(app, prefs)

    /**
     * User-confirmed storage outcome, read by [onboarding].
     */
    var storageOk by mutableStateOf(false)

    val port = PortState(prefs, locale)
    val envCheck = EnvCheckState(env, prefs, locale)
    /**
     * storageOk is passed as a lambda, so onboarding reads the current Compose state on each call
     * instead of the value at construction time; onEnvChanged reruns the environment check.
     */
    val onboarding =
        OnboardingState(
            prefs = prefs,
            env = env,
            locale = locale,
            storageOk = { storageOk },
            onEnvChanged = { envCheck.refresh() },
        )
    /**
     * Takes port, so it must follow port in declaration order.
     */
    val library = LibraryState(prefs, port)
    val drivers = DriverState()
    val update = UpdateState(app)

    // Reports whether the separate play process is currently running.
    val player = PlayerState({ Player.playProcessAlive(app) })
}
