package com.nx.android.data

import com.nx.android.R
import java.io.File

/**
 * Runs the Port / Doctor python processes the app spawns, streaming stdout
 * line by line to [onLine]. The engine's native children can outlive the
 * python parent, so `cancel` destroys the tracked process and then kills
 * same-uid processes whose command line matches the known binary names.
 */
class PortRunner(
    private val env: Env,
    private val locale: AppLocale,
    private val onLine: (String) -> Unit,
) {
    /**
     * Written by the runner thread and read or cleared by cancel() from another thread, so the
     * change must be visible across threads.
     */
    @Volatile
    private var proc: Process? = null

    /** Set by cancel(), so a doctor cancelled while it patches the interpreters starts no process. */
    @Volatile
    private var cancelled = false

    fun port(
        gameFile: String, keys: String, out: String,
        touch: Boolean, fps60: Boolean,
        experimental: Boolean, aliasHeadroom: Int,
        vulkanDriver: String = "", onEnd: () -> Unit,
    ): Thread =
        start(
            portArgs(
                gameFile,
                keys,
                out,
                touch,
                fps60,
                experimental,
                aliasHeadroom,
                noLsfg = false,
                vulkanDriver = vulkanDriver
            ),
            onEnd
        )

    fun doctor(keys: String, json: Boolean, onEnd: () -> Unit): Thread {
        cancelled = false
        val args = mutableListOf("-m", "porter", "doctor")
        if (json) args.add("--json")
        // A blank keys value omits -k entirely, and the value is trimmed.
        if (keys.isNotBlank()) args += listOf("-k", keys.trim())
        // Patch the interpreters before the tool fork so the doctor probe finds them.
        val t = Thread {
            try {
                onLine(locale.str(R.string.runner_checking_tools))
                env.patchInterpreters()
                onLine(locale.str(R.string.runner_interpreter_patched))
            } catch (e: Exception) {
                onLine(locale.str(R.string.runner_interpreter_patch_failed, e.message))
            }
            // Runs whether or not patching succeeded, unless cancelled meanwhile. start() spawns its
            // own thread, so this one ends right after.
            if (cancelled) onEnd() else start(args, onEnd)
        }
        t.start()
        return t
    }

    private fun start(args: List<String>, onEnd: () -> Unit): Thread = Thread {
        try {
            val p = env.guest(args)
            proc = p
            p.inputStream.bufferedReader().forEachLine { onLine(it) }
            // An interrupted wait counts as -1 and is reported like any other non-zero exit.
            val code = runCatching { p.waitFor() }.getOrDefault(-1)
            if (code != 0) onLine(locale.str(R.string.runner_exit_code, code))
        } catch (e: Exception) {
            onLine("[RED] ${e.message}")
        } finally {
            // Runs on every path, including when guest() throws, so onEnd always fires exactly
            // once per start().
            proc = null
            onEnd()
        }
    }.also { it.start() }

    /**
     * Kill the whole process tree: destroy the tracked process, then sweep
     * /proc and kill every other process whose command line contains one of
     * the known binary names.
     */
    fun cancel() {
        cancelled = true
        try {
            proc?.destroyForcibly()
        } catch (_: Exception) {
        }
        proc = null
        val me = android.os.Process.myPid()
        File("/proc").listFiles()?.forEach { d ->
            if (!d.name.all { it.isDigit() }) return@forEach
            val pid = d.name.toLong()
            // Never kill the app itself, even if its command line matched.
            if (pid == me.toLong()) return@forEach
            try {
                // Processes that exit during the sweep make this read throw; they are skipped.
                val cmdline = File(d, "cmdline").readText()
                if (ORPHANS.any { cmdline.contains(it) }) android.os.Process.killProcess(pid.toInt())
            } catch (_: Exception) {
            }
        }
    }

    companion object {
        // Binary names whose processes are killed on cancel.
        private val ORPHANS = listOf("python3.13", "dotnet", "ld-linux", "clang", "nx_extract")

        fun portArgs(
            gameFile: String, keys: String, out: String,
            touch: Boolean, fps60: Boolean, experimental: Boolean, aliasHeadroom: Int,
            noLsfg: Boolean,
            vulkanDriver: String = "",
        ): List<String> {
            val args = mutableListOf(
                "-m", "porter", "port", gameFile, "-k", keys, "-o", out,
                "--progress", "json", "--app",
            )
            if (touch) args.add("--touch")
            if (fps60) args.add("--fps60")
            if (experimental) args.add("--experimental")
            // A negative value omits the flag, so the tool's default applies. For example, 0 is
            // still passed as "--alias-headroom 0".
            if (aliasHeadroom >= 0) args += listOf("--alias-headroom", aliasHeadroom.toString())
            if (vulkanDriver.isNotBlank()) args += listOf("--vulkan-driver", vulkanDriver)
            if (noLsfg) args.add("--no-lsfg")
            return args
        }
    }
}
