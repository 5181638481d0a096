package com.nx.android.data

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.util.zip.GZIPInputStream
import org.json.JSONObject

/**
 * The environment of the guest runtime.
 *
 * python3.13 is a glibc ELF that doesn't execute directly on Android: it runs through
 * the loader of the unpacked tree, with PYTHONHOME/PYTHONPATH set in the environment.
 * @property ctx the application context.
 */
class Env(private val ctx: Context) {
    val files: File = ctx.filesDir
    val rootfs: File = File(files, "rootfs")
    val tool: File = File(files, "tool")
    val home: File = File(files, "home")
    val nxHome: File = File(files, "nx2a")
    val tmp: File = File(files, "tmp")

    val loader: File = File(rootfs, "usr/lib/aarch64-linux-gnu/ld-linux-aarch64.so.1")
    val python: File = File(rootfs, "usr/bin/python3.13")
    /**
     * The same path as loader, as a string handed to the patch script.
     */
    val interpPath = rootfs.absolutePath + "/usr/lib/aarch64-linux-gnu/ld-linux-aarch64.so.1"

    private val marker get() = File(files, ".nx2a-unpacked")

    /** The trimmed output of the last successful check. */
    var lastCheck: String = ""
        private set

    /** The file modes declared by the assets, keyed by asset path; Android drops them on extraction. */
    private val modes: Map<String, Long> by lazy {
        // Any failure, including a missing or malformed manifest, yields an empty map. copyAssets
        // then falls back to 0644, and refreshTools treats the app as carrying no payload.
        try {
            ctx.assets.open(MANIFEST_ASSET).use { s ->
                val json = JSONObject(String(s.readBytes()))
                HashMap<String, Long>().also { m ->
                    val keys = json.keys()
                    while (keys.hasNext()) {
                        val k = keys.next()
                        m[k] = json.getLong(k)
                    }
                }
            }
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /**
     * Doesn't require dotnet or the marker; a tree can be ready yet still incomplete for unpack.
     */
    val ready: Boolean
        get() = python.exists() && File(tool, "porter").isDirectory &&
            File(tool, "toolchain/clang/bin/clang").exists()

    /** The dotnet of the guest (a glibc ELF, run through the loader). */
    val dotnet: File get() = File(nxHome, "toolchains/dotnet/dotnet")

    /** The environment the guest runs with. */
    fun guestEnv(): MutableMap<String, String> {
        // Created on every call, so HOME and TMPDIR exist before the guest starts.
        home.mkdirs()
        tmp.mkdirs()
        nxHome.mkdirs()
        return mutableMapOf(
            "PATH" to "$tool/toolchain/clang/bin:$tool/toolchain/bin:$rootfs/usr/bin",
            "HOME" to home.absolutePath,
            "TMPDIR" to tmp.absolutePath,
            "PYTHONHOME" to "$rootfs/usr",
            "PYTHONPATH" to "$tool/pylibs",
            "LD_LIBRARY_PATH" to "$rootfs/usr/lib/aarch64-linux-gnu:$rootfs/usr/lib",
            "NX2A_HOME" to nxHome.absolutePath,
            "NX2A_NDK" to "$tool/toolchain/ndk",
            "NX2A_REPO" to tool.absolutePath,
            "ZLPORT_BUILDER_APK" to ctx.applicationInfo.sourceDir,
            "NX2A_NX_EXTRACT" to "$tool/tools/nx_extract",
            "NX2A_WORK" to "$files/work",
            "PYTHONUNBUFFERED" to "1",
            "PYTHONIOENCODING" to "utf-8",
            "DOTNET_SYSTEM_GLOBALIZATION_INVARIANT" to "1",
            "DOTNET_EnableWriteXorExecute" to "0",
            "DOTNET_CLI_TELEMETRY_OPTOUT" to "1",
            "DOTNET_SKIP_FIRST_TIME_EXPERIENCE" to "1",
            "NUGET_PACKAGES" to "$nxHome/nuget",
        )
    }

    /** Runs the python of the guest with [args], stdout and stderr merged. */
    fun guest(args: List<String>, cwd: File = tool): Process {
        val cmd = ArrayList<String>()
        cmd.add(loader.absolutePath)
        cmd.add(python.absolutePath)
        cmd.addAll(args)
        return ProcessBuilder(cmd).directory(cwd).apply {
            redirectErrorStream(true)
            // Keys from guestEnv replace any inherited variables of the same name.
            environment().putAll(guestEnv())
        }.start()
    }

    /**
     * Unpacks the assets of the APK, reporting each step to [onStep] before it starts.
     * A failure before the rootfs is complete removes the rootfs again.
     * @param onStep receives the name of each step.
     */
    fun unpack(onStep: (String) -> Unit) {
        var wroteRootfs = python.exists()
        try {
            unpackNow(onStep) { wroteRootfs = true }
        } catch (e: Exception) {
            // The flag is set once step 1 has fully extracted, in this call or an earlier one, so
            // only a half-written tree is removed. Once that step has finished, a later failure
            // keeps the tree, and the next unpack skips the extraction.
            if (!wroteRootfs) rootfs.deleteRecursively()
            throw e
        }
    }

    private fun step(onStep: (String) -> Unit, tag: String) {
        Log.i(TAG, "step: $tag"); onStep(tag)
    }

    private fun unpackNow(onStep: (String) -> Unit, rootfsFinished: () -> Unit) {
        // already unpacked: refresh the tools, the interpreter paths and check
        if (ready && dotnet.exists() && marker.exists()) {
            copyAssets("tool/tools", File(tool, "tools"))
            step(onStep, "the interpreter paths"); patchInterpreters()
            step(onStep, "the check"); check()
            return
        }
        // 1. the tree of the guest
        if (!python.exists()) {
            step(onStep, "the Linux environment")
            ctx.assets.open("rootfs.pkg").use { raw ->
                GZIPInputStream(raw).use { Tar.unpack(it, rootfs) }
            }
            rootfsFinished()   // the tree is in place
        }
        // 2. the tool
        if (!File(files, ".nx2a-tool").exists()) {
            step(onStep, "the tool")
            copyAssets("tool", tool)
            // The marker follows the copy, so an interrupted copy is redone in full.
            File(files, ".nx2a-tool").writeText("1")
            storeBuildId()
        }
        // 3. the build toolchain
        if (!File(files, ".nx2a-toolchain").exists()) {
            step(onStep, "the build tools")
            copyAssets("toolchain", File(tool, "toolchain"))
            File(files, ".nx2a-toolchain").writeText("1")
        }
        // 4. the dotnet of the guest
        if (!dotnet.exists()) {
            step(onStep, "the .NET runtime")
            try {
                ctx.assets.open("dotnet.pkg").use { raw ->
                    GZIPInputStream(raw).use { Tar.unpack(it, File(nxHome, "toolchains/dotnet")) }
                }
            } catch (e: IOException) {
                // a missing or unreadable dotnet.pkg is skipped; a half-extracted tree goes, so the
                // next unpack tries again
                File(nxHome, "toolchains/dotnet").deleteRecursively()
            }
        }
        copyAssets("tool/tools", File(tool, "tools"))
        fixGlobalization()
        step(onStep, "the interpreter paths"); patchInterpreters()
        step(onStep, "the check"); check()
        // everything is in place
        marker.writeText("1")
    }

    /** Removes the unpacked payload; the next unpack starts again from the APK. */
    fun reset() {
        // Markers go first, so a reset cut short leaves no marker vouching for a partly deleted
        // tree.
        marker.delete()
        File(files, ".nx2a-tool").delete()
        File(files, ".nx2a-toolchain").delete()
        rootfs.deleteRecursively()
        tool.deleteRecursively()
        nxHome.deleteRecursively()
        home.deleteRecursively()
        tmp.deleteRecursively()
    }

    /** Runs a short script in the guest and fails when it exits non-zero or doesn't print "guest ok". */
    private fun check() {
        // The imports make the check fail when the tool's Python libraries are missing.
        val p = guest(listOf("-c", "import sys, lz4.block, capstone, os; " +
            "print('guest ok', sys.version.split()[0], 'storage', " +
            "'yes' if os.access('/sdcard', os.R_OK) else 'no')"))
        // Read all output before waiting, so the child can't block on a full pipe. Since stderr is
        // merged, this text holds both streams.
        val out = p.inputStream.bufferedReader().readText()
        p.waitFor()
        val err = p.errorStream.bufferedReader().readText()
        if (p.exitValue() != 0 || !out.contains("guest ok")) {
            Log.e(TAG, "the guest does not run (exit ${p.exitValue()}): ${(err + out).trim().take(400)}")
            // The message is capped at 400 characters.
            throw IOException("the guest does not run (exit ${p.exitValue()}): " +
                (err + out).trim().take(400))
        }
        lastCheck = out.trim()
        Log.i(TAG, "check: ${lastCheck}")
    }

    /** Copies the asset tree at [path] into [dest], applying the declared modes. */
    private fun copyAssets(path: String, dest: File) {
        // A path that lists nothing gets an empty directory; a null listing creates nothing.
        val items = ctx.assets.list(path) ?: return
        if (items.isEmpty()) {
            dest.mkdirs()
            return
        }
        dest.mkdirs()
        for (item in items) {
            val sub = "$path/$item"
            val out = File(dest, item)
            val children = ctx.assets.list(sub)
            // A file path lists no entries, so a leaf is opened and copied as a file.
            if (children.isNullOrEmpty()) {
                // Robolectric lists nested files by their path below [path] ("porter/doctor.sh"), with no folders.
                out.parentFile?.mkdirs()
                ctx.assets.open(sub).use { i -> out.outputStream().use { o -> i.copyTo(o) } }
                Tar.applyMode(out, modes[sub] ?: 420L)    // 420 = 0644
            } else {
                copyAssets(sub, out)
            }
        }
    }

    /**
     * Refreshes the tools from the assets of the installed APK. When the build id changed,
     * the tree (all but the toolchain) is wiped and copied again.
     */
    fun refreshTools() {
        if (!ready) return
        if (modes.isEmpty()) {
            Log.i(TAG, "the app carries no payload: the tree is left alone"); return
        }
        try {
            if (buildIdChanged()) {
                Log.i(TAG, "the assets are newer than the tree: it goes and comes again")
                // The tool marker goes with the tree, so if the copy throws, the next unpack
                // copies the tool again.
                File(files, ".nx2a-tool").delete()
                wipeTree()
                copyAssets("tool", tool)
                File(files, ".nx2a-tool").writeText("1")
                // Stored only after the copy succeeds, so the stamp still differs after a failed copy.
                storeBuildId()
            } else {
                copyAssets("tool/tools", File(tool, "tools"))
                copyAssets("tool/porter", File(tool, "porter"))
                copyAssets("tool/nxnative/scripts", File(tool, "nxnative/scripts"))
                copyAssets("tool/nxnative/dm/tools", File(tool, "nxnative/dm/tools"))
                copyAssets("tool/nxnative/dm/android", File(tool, "nxnative/dm/android"))
                copyAssets("tool/nxnative/dm/gfx", File(tool, "nxnative/dm/gfx"))
                copyAssets("tool/nxnative/dm/host", File(tool, "nxnative/dm/host"))
            }
            fixGlobalization()
            patchInterpreters()
            check()
            Log.i(TAG, "the tools were refreshed")
        } catch (e: Exception) {
            Log.e(TAG, "the tools were not refreshed: ${e.message}")
        }
    }

    private fun wipeTree() {
        // everything but the toolchain goes
        tool.listFiles()?.forEach { if (it.name != "toolchain") it.deleteRecursively() }
    }

    /** Whether the stamp in the assets differs from the stored one; no stamp means no change. */
    private fun buildIdChanged(): Boolean {
        val fresh = stampInAssets()
        // Without a build-id asset the tree is never wiped, and only the listed subtrees are
        // refreshed.
        if (fresh.isEmpty()) return false
        return fresh != storedBuildId()
    }

    /** The stamp of the assets: [STAMP_GEN] followed by the contents of `build-id`, or empty. */
    private fun stampInAssets(): String {
        val raw = try {
            ctx.assets.open(BUILD_ID_ASSET).use { String(it.readBytes()).trim() }
        } catch (e: Exception) {
            return ""
        }
        // The prefix is part of the stored value. A build-id of "abc" is stored as "wipe1:abc", so
        // changing STAMP_GEN forces one wipe on every device even when build-id is unchanged.
        return if (raw.isEmpty()) "" else "$STAMP_GEN$raw"
    }

    private fun storedBuildId(): String {
        val f = File(files, ".nx2a-build")
        // With no stored stamp (a tree unpacked before the unpack stored one), any non-empty asset
        // stamp counts as changed, so the next refresh wipes and recopies that tree once.
        return if (f.exists()) f.readText().trim() else ""
    }

    private fun storeBuildId() {
        val fresh = stampInAssets()
        if (fresh.isEmpty()) return
        File(files, ".nx2a-build").writeText(fresh)
    }

    /**
     * Rewrites the ELF interpreter of the guest's binaries to [interpPath] with
     * `patch_interp.py`, logging each directory to `patch-<name>.log`, then restores the file modes.
     */
    fun patchInterpreters() {
        Log.i(TAG, "python3.13 before patching: ${python.length()} bytes")
        val script = File(tool, "tools/patch_interp.py")
        // Without the script, nothing is patched and restoreModes is skipped as well.
        if (!script.exists()) return
        val targets = listOf(
            File(tool, "toolchain"),
            File(rootfs, "usr/bin"),
            File(rootfs, "usr/sbin"),
            File(nxHome, "toolchains"),
            File(tool, "tools/nx_extract"),
        ).filter { it.exists() }
        nxHome.mkdirs()
        for (dir in targets) {
            val log = File(nxHome, "patch-${dir.name}.log")
            try {
                val p = ProcessBuilder(
                    loader.absolutePath, python.absolutePath,
                    script.absolutePath, dir.absolutePath, interpPath,
                ).apply {
                    directory(tool)
                    redirectErrorStream(true)
                    // Redirecting to a file truncates it, so each log holds only the latest run.
                    // Output goes to the file, so waitFor can't stall on a pipe.
                    redirectOutput(log)
                    environment().putAll(guestEnv())
                }.start()
                val code = p.waitFor()
                val tail = log.readText().lines().lastOrNull { it.isNotBlank() }.orEmpty()
                Log.i(TAG, "patch ${dir.absolutePath}: exit $code $tail")
            } catch (e: Exception) {
                Log.e(TAG, "patch ${dir.absolutePath}: ${e.message}")
            }
            Log.i(TAG, "python3.13 after patching: ${python.length()} bytes")
        }
        // Runs once after all targets, whether or not their patches succeeded.
        restoreModes()
    }

    /** Runs `fix_globalization.py` on the dotnet SDK of the guest, if both are there. */
    private fun fixGlobalization() {
        val fix = File(tool, "tools/fix_globalization.py")
        val sdk = File(nxHome, "toolchains/dotnet")
        if (!fix.exists() || !sdk.isDirectory) return
        try {
            val p = guest(listOf(fix.absolutePath, sdk.absolutePath))
            val out = p.inputStream.bufferedReader().readText()
            p.waitFor()
            Log.i(TAG, "globalization: ${out.trim()}")
        } catch (e: Exception) {
            Log.e(TAG, "globalization: ${e.message}")
        }
    }

    /**
     * Applies the declared modes to the files of the tool, leaving alone a file that is
     * executable while its declared mode lacks the owner execute bit.
     */
    private fun restoreModes() {
        var n = 0
        for ((asset, mode) in modes) {
            // Keys under "tool/" map into the tool directory, so "tool/porter/a.py" becomes
            // tool/porter/a.py. Other keys are taken as relative to tool unchanged.
            val rel = if (asset.startsWith("tool/")) asset.removePrefix("tool/") else asset
            val target = File(tool, rel)
            if (!target.exists()) continue
            // A failure to query counts as not executable, so the declared mode is applied.
            val have = try { target.canExecute() } catch (e: Exception) { false }
            // 64 is octal 0100, the owner execute bit. An executable file declared 420 (0644) is
            // skipped; one declared 493 (0755) gets its mode.
            if (have && (mode and 64L) == 0L) continue
            Tar.applyMode(target, mode); n++
        }
        Log.i(TAG, "permissions restored for $n file(s)")
    }

    companion object {
        const val TAG = "Nx2aEnv"

        private const val BUILD_ID_ASSET = "build-id"

        private const val MANIFEST_ASSET = "modes.json"

        private const val STAMP_GEN = "wipe1:"
    }
}
