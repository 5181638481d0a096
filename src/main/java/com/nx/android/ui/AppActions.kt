package com.nx.android.ui

import com.nx.android.domain.GameConfig
import java.io.File

/** The actions screens can invoke, bundled so they travel as one. */
data class AppActions(
    val onAskStorage: () -> Unit,
    val storageOk: () -> Boolean,
    val onSetKeys: (String) -> Unit,
    val onStartPort: (File, GameConfig) -> Unit,
    val onCancelPort: () -> Unit,
    val onRun: (File, String) -> Unit,
    val onStopGame: () -> Unit,
    val onToast: (String) -> Unit,
    val version: () -> String,
    val keys: () -> String,
    val out: () -> String,
    val onSetOut: (String) -> Unit,
    val onShareLog: () -> Unit,
    val onClearLog: () -> Unit,
    val readLog: () -> String,
)
