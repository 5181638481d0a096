package com.nx.android.appstate

import android.os.Environment
import android.os.StatFs
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.nx.android.R
import com.nx.android.data.AppLocale
import com.nx.android.data.AppLog
import com.nx.android.data.Env
import com.nx.android.data.PortRunner
import com.nx.android.data.PrefsStore
import com.nx.android.domain.DoctorOutput
import com.nx.android.domain.ObFacts
import com.nx.android.domain.ObStep
import com.nx.android.domain.OnboardingLogic
import java.io.File
import java.io.FileInputStream

/** The first-run setup walkthrough.
 *  Step logic (order, validation, resume-revalidation) lives in the pure [OnboardingLogic]; this holds
 *  the wizard's mutable state and side effects, and takes the [PrefsStore]/[Env]/[AppLocale] it needs. */
class OnboardingState(
    private val prefs: PrefsStore,
    private val env: Env,
    private val locale: AppLocale,
    /** Whether the synced folders are usable. */
    private val storageOk: () -> Boolean,
    /** Called after the shared `Env` changes (prepared / reset). */
    private val onEnvChanged: () -> Unit = {},
) {
    var active by mutableStateOf(false)
        private set
    var step by mutableStateOf(ObStep.WELCOME)
        private set

    var keysPath by mutableStateOf(prefs.keys)
        private set
    var keysOk by mutableStateOf(false)
        private set
    var keysChecking by mutableStateOf(false)
        private set
    var keysDetail by mutableStateOf("")
        private set
    /** The player chose "later" on the keys step rather than confirming the file is right. */
    var keysSkipped by mutableStateOf(false)
        private set

    var unpacking by mutableStateOf(false)
        private set
    var unpackStep by mutableStateOf("")
        private set
    var unpackError by mutableStateOf("")
        private set

    var envReady by mutableStateOf(env.ready)
        private set

    val lastCheck: String get() = env.lastCheck

    /** Open the wizard, resuming a step saved by an unfinished run. That step is re-validated
     *  (via [OnboardingLogic.revalidate]) because what was verified back then may since have gone away. */
    fun open() {
        val saved = prefs.str(PrefsStore.OB_STEP)
        refreshEnv()
        keysPath = prefs.keys
        // Resume only when a step was saved and "ob.later" is still set. Finishing through
        // openLibrary clears that flag, so a completed wizard opens at WELCOME again.
        step = if (saved.isNotEmpty() && prefs.bool(PrefsStore.OB_LATER)) {
            // A saved name that no longer matches any ObStep falls back to WELCOME instead of
            // throwing.
            val want = runCatching { ObStep.valueOf(saved) }.getOrDefault(ObStep.WELCOME)
            OnboardingLogic.revalidate(want, facts())
        } else ObStep.WELCOME
        active = true
        enter()
    }

    /** "Open library" on the Done step: the wizard is finished AND the library should open. */
    fun openLibrary() { prefs.put(PrefsStore.OB_COMPLETED, true); prefs.put(PrefsStore.OB_LATER, false); active = false }
    /** "I'll do this later": remember where the player is (so the next launch can resume from this step)
     *  but mark nothing complete. */
    fun skipForLater() { saveStep(); active = false }

    fun next() {
        // Besides the policy check, this stops at DONE, so ordinal + 1 never moves past it.
        if (!OnboardingLogic.canAdvance(step, facts()) || step >= ObStep.DONE) return
        step = ObStep.entries[step.ordinal + 1]
        saveStep()
        enter()
    }

    fun back() {
        // Step ordering is by enum ordinal, so WELCOME is the lower bound here.
        if (step <= ObStep.WELCOME) return
        step = ObStep.entries[step.ordinal - 1]
        saveStep()          // revisiting a step re-marks it as in-progress
        enter()
    }

    /** Remember [step] so an unfinished wizard resumes where it was left. */
    private fun saveStep() { prefs.put(PrefsStore.OB_STEP, step.name); prefs.put(PrefsStore.OB_LATER, true) }

    private fun enter() {
        refreshEnv()
        when (step) {
            ObStep.KEYS -> prefillKeys()
            else -> {}
        }
    }

    /** The readiness snapshot the wizard's policy is evaluated against. */
    fun facts() = ObFacts(
        storageOk = storageOk(),
        freeGB = freeGB(),
        neededGB = NEEDED_GB,
        envReady = envReady,
        keysPath = keysPath,
        keysOk = keysOk,
        keysSkipped = keysSkipped,
    )

    /** Force the readiness re-scan on a background thread. */
    fun resetEnv() { Thread { env.reset(); refreshEnv(); onEnvChanged() }.start() }

    private fun refreshEnv() { envReady = env.ready }

    /** Free internal storage in whole GB; 0 when it can't be read. */
    fun freeGB(): Long = try {
        // Integer division truncates. 1,610,612,736 free bytes (1.5 GB) / 1,073,741,824 gives 1,
        // so partial gigabytes never count toward NEEDED_GB.
        StatFs(Environment.getDataDirectory().path).availableBytes / (1024L * 1024L * 1024L)
    } catch (_: Exception) { 0L }

    /** Unpacks the environment on a background thread, reporting progress in [unpackStep]. */
    fun unpack() {
        // The flag is set on the calling thread before the worker starts, so a repeated tap
        // returns here rather than starting a second unpack.
        if (unpacking) return
        unpacking = true; unpackError = ""
        Thread {
            try { env.unpack { s -> unpackStep = s } }
            catch (e: Exception) { unpackError = "${e.javaClass.simpleName}: ${e.message}"; AppLog.line(locale.str(R.string.onb_prepare_failed, e.message)) }
            // This runs after success and failure alike, so the flag is always cleared and
            // readiness is re-read.
            unpacking = false; refreshEnv(); onEnvChanged()
        }.start()
    }

    // --- Keys ---

    /** A keys file was chosen: remember it and verify it with the doctor check. */
    fun chooseKeys(path: String) {
        keysPath = path; keysSkipped = false
        // The path is stored before it is verified, so an unchecked choice also survives a
        // restart.
        prefs.writeKeys(path)
        checkKeys()
    }

    /** "I'll sort out the keys later": advance the wizard without a keys file. */
    fun skipKeys() { keysSkipped = true; keysOk = false }

    /** "Choose another file" from the later-view: the skip is over, and a chosen file is checked again. */
    fun unskipKeys() {
        keysSkipped = false
        if (keysPath.isNotBlank()) checkKeys()
    }

    /** Where a system picker opens: the chosen file's folder, else the usual keys folder. */
    val keysStartDir: File
        get() {
            val chosen = keysPath.trim()
            if (chosen.isNotEmpty()) {
                // A bare file name has no parent, so it falls through to the usual folder.
                val dir = File(chosen).parentFile
                if (dir != null) return dir
            }
            return File(Environment.getExternalStorageDirectory(), USUAL_KEYS_FOLDER)
        }

    /** Whether the file opens and reads cleanly; any exception counts as unreadable. */
    private fun readable(f: String): Boolean = try {
        // Only up to 16 bytes are read. An empty file still opens without error and counts as
        // readable.
        FileInputStream(File(f)).use { it.read(ByteArray(16)) }
        true
    } catch (_: Exception) { false }

    /** Pre-fill on entry: check an already chosen file unless it was skipped or is already verified. */
    private fun prefillKeys() {
        // Skipped or already verified keys are not re-run through the doctor each time the step is
        // entered.
        if (keysSkipped || keysOk) return
        if (keysPath.isNotBlank()) checkKeys()
    }

    fun checkKeys() {
        val p = keysPath.trim()
        // A blank or missing path fails here without running the doctor, and keysChecking stays
        // false.
        if (p.isEmpty() || !File(p).isFile) {
            keysOk = false
            keysDetail = if (p.isEmpty()) locale.str(R.string.onb_no_keys_chosen) else locale.str(R.string.onb_file_missing, p); return
        }
        // keysChecking stays true until the doctor callback runs. Output lines are collected and
        // parsed only once it finishes.
        keysChecking = true; keysDetail = ""
        val buf = StringBuilder()
        PortRunner(env, locale, onLine = { s -> buf.append(s).append('\n') }).doctor(p, json = true) {
            keysChecking = false
            // The file must open cleanly before the doctor's verdict counts.
            if (!readable(p)) { keysOk = false; keysDetail = locale.str(R.string.onb_keys_unreadable, p); return@doctor }
            val rows = DoctorOutput.rows(buf.toString())
            if (rows == null) { keysOk = false; keysDetail = locale.str(R.string.onb_check_no_output); return@doctor }
            val row = DoctorOutput.row(rows, "prod.keys")
            if (row == null) { keysOk = false; keysDetail = locale.str(R.string.onb_check_no_keys); return@doctor }
            keysOk = row.optBoolean("ok")
            keysDetail = row.optString("detail")
        }
    }

    companion object {
        /**
         * Compared against freeGB, which is whole gigabytes rounded down.
         */
        const val NEEDED_GB = 1L
        /** The folder where the keys usually live. */
        const val USUAL_KEYS_FOLDER = "switch"
    }
}
