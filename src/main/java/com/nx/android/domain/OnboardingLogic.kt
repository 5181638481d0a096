package com.nx.android.domain

/**
 * Logique pure des étapes d'accueil ; aucun import Android : testable en JVM.
 */
object OnboardingLogic {

    /** À l'étape DONE, l'action reste toujours possible. */
    fun canAct(step: ObStep, f: ObFacts): Boolean =
        if (step == ObStep.DONE) true else canAdvance(step, f)

    /** Conditions pour passer à l'étape suivante. */
    fun canAdvance(step: ObStep, f: ObFacts): Boolean = when (step) {
        ObStep.WELCOME -> f.storageOk && f.freeGB >= f.neededGB
        ObStep.ENV -> f.envReady
        ObStep.KEYS -> f.keysOk || f.keysSkipped
        ObStep.DONE -> false
    }

    /**
     * Recentre la navigation sur le premier indicateur réel non satisfait
     * (stockage, puis environnement, puis clefs).
     */
    fun revalidate(saved: ObStep, f: ObFacts): ObStep {
        if (!f.storageOk) return ObStep.WELCOME

        var step = saved
        if (step.ordinal > ObStep.ENV.ordinal && !f.envReady) step = ObStep.ENV
        if (step.ordinal > ObStep.KEYS.ordinal && !f.keysOk && !f.keysSkipped) step = ObStep.KEYS
        return step
    }
}
