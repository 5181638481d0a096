package com.nx.android.domain

import java.io.File

/**
 * Logique pure du statut bibliothèque et de l'action Lancer. Isolée de
 * l'état UI Android pour être testable.
 */
object LibraryLogic {

    /**
     * Le statut reflète l'état réel. Le port actif prime ; sinon un fichier
     * hôte existant donne Done ; sinon rien.
     */
    fun statusOf(file: File, ports: Map<String, Ported>, portRunning: Boolean,
                 portGameFile: String): GameStatus = when {
        portRunning && portGameFile == file.absolutePath -> GameStatus.PORTING
        ports[file.absolutePath]?.host?.isFile == true -> GameStatus.DONE
        else -> GameStatus.NOT_PORTED
    }

    /** Reprend si le même titre tourne encore avec un processus vivant, sinon démarre. */
    fun runAction(running: Boolean, runningTitleId: String, portTitleId: String,
                  processAlive: Boolean): RunAction =
        if (running && runningTitleId == portTitleId && processAlive)
            RunAction.RESUME else RunAction.START
}
