package com.nx.android.game

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.SystemClock
import java.io.File
import kotlin.math.abs

/**
 * In-process sampler for the HUD. CPU is each core's cpuidle residency
 * summed (falling back to this process's /proc/self/stat jiffies), GPU busy
 * is KGSL /sys, APP RSS and SYSTEM RAM are /proc, temperature and power come
 * from the battery broadcast.
 */
object HudSampler {
    /** Clock ticks per second of the /proc/self/stat jiffies. */
    private const val USER_HZ = 100L
    private const val PAGE_SIZE = 4096L
    /** How long the last GPU window stays latched once the busy pair reads idle. */
    private const val GPU_HOLD_MS = 5000L
    private const val KGSL = "/sys/class/kgsl/kgsl-3d0/gpubusy"
    private const val SYS_CPU = "/sys/devices/system/cpu"

    private var lastJiffies = -1L
    private var lastMs = 0L
    private var lastIdleUs = -1L
    private var lastIdleMs = 0L
    private var lastIdleCores = 0
    private var coreCount = 0
    private var gpuLatched = 0f
    private var gpuWindowAt = 0L

    private class BatteryReading(
        val watts: Float?,
        val charging: Boolean,
        val tempC: Float?,
        val capacity: Int?,
    )

    fun take(ctx: Context, fields: Set<HudField>): HudSample {
        // Drop the CPU baselines when their row is off: the first sample
        // after a re-show must not diff across the gap and print a bogus
        // burst over the whole closed interval.
        if (HudField.CPU !in fields) {
            resetCpu()
        }
        // Forget the GPU window and its reading while its row is hidden.
        if (HudField.GPU !in fields) {
            gpuWindowAt = 0L
            gpuLatched = 0f
        }
        val wantBatt = HudField.POWER in fields || HudField.TEMP in fields
        val b = if (wantBatt) battery(ctx, HudField.POWER in fields) else null
        return HudSample(
            cpuPercent = if (HudField.CPU in fields) cpuPercent() else null,
            gpuPercent = if (HudField.GPU in fields) gpuBusy() else null,
            appRamMb = if (HudField.APP_RAM in fields) appRamMb() else null,
            sysRamUsedMb = if (HudField.SYS_RAM in fields) sysRamUsedMb() else null,
            sysRamTotalMb = if (HudField.SYS_RAM in fields) sysRamTotalMb() else null,
            tempC = b?.tempC,
            powerW = b?.watts,
            capacity = b?.capacity,
            charging = b?.charging == true,
        )
    }

    private fun resetCpu() {
        lastIdleUs = -1L
        lastIdleMs = 0L
        lastJiffies = -1L
        lastMs = 0L
    }

    /** Busy percentage across all cores from the cpuidle residency delta.
     *  null until two samples can be diffed. */
    private fun cpuPercent(): Float? {
        val idleTotal = cpuidleIdle()
        if (idleTotal == null) {
            // No cpuidle residency: fall back to the in-process jiffy share.
            lastIdleUs = -1L
            return processCpuPercent()
        }
        val (idleUs, cores) = idleTotal
        lastJiffies = -1L // keep the fallback's first window a true first
        val now = SystemClock.elapsedRealtime()
        val prevIdleUs = lastIdleUs
        val prevCores = lastIdleCores
        val prevMs = lastIdleMs
        lastIdleUs = idleUs
        lastIdleCores = cores
        lastIdleMs = now
        // No baseline yet, or the core set changed between reads (hotplug,
        // or a transient cpu that listed but did not parse) — not a window.
        if (prevIdleUs < 0 || prevMs == 0L || prevCores != cores) return null
        val dtMs = (now - prevMs).coerceAtLeast(1L)
        val window = 1000L * dtMs * cores // µs available across all cores
        val busyUs = (window - (idleUs - prevIdleUs)).coerceIn(0, window)
        return busyUs.toFloat() / window * 100f
    }

    /** µs spent idle across all cores this boot, and the core count read —
     *  null when any core refuses a read, so a partial sum never lands. */
    private fun cpuidleIdle(): Pair<Long, Int>? {
        val dir = File(SYS_CPU)
        var total = 0L
        var cores = 0
        for (cpu in dir.list() ?: emptyArray()) {
            if (!cpu.matches(Regex("cpu\\d+"))) continue
            val states = File(dir, "$cpu/cpuidle").list()
                ?.filter { it.startsWith("state") }
                ?.sorted()
                ?: continue
            if (states.isEmpty()) continue
            var idleUs = 0L
            for (state in states) {
                val t = runCatching {
                    File(dir, "$cpu/cpuidle/$state/time").readText().trim().toLong()
                }.getOrNull() ?: return null
                idleUs += t
            }
            total += idleUs
            cores++
        }
        if (cores == 0) return null
        return total to cores
    }

    /** This process's CPU share, in percent of all cores, from the jiffy
     *  delta. null until two samples exist. */
    private fun processCpuPercent(): Float? {
        val stat = runCatching { File("/proc/self/stat").readText() }.getOrNull()
            ?: return null
        // comm may contain ')', so parse after the LAST one.
        val tail = stat.substringAfterLast(')').trim().split(' ')
        // state is tail[0]; utime/stime are /proc fields 14/15 → tail[11/12].
        val jif = (tail.getOrNull(11)?.toLongOrNull() ?: return null) +
            (tail.getOrNull(12)?.toLongOrNull() ?: 0L)
        val now = System.currentTimeMillis()
        val prevJif = lastJiffies
        val prevMs = lastMs
        lastJiffies = jif
        lastMs = now
        if (prevJif < 0 || prevMs == 0L) return null
        val dtMs = (now - prevMs).coerceAtLeast(1L)
        val cores = cores().coerceAtLeast(1)
        return (jif - prevJif) / USER_HZ.toFloat() / (dtMs / 1000f) / cores * 100f
    }

    private fun cores(): Int {
        if (coreCount > 0) return coreCount
        coreCount = File(SYS_CPU).list()
            ?.count { it.matches(Regex("cpu\\d+")) } ?: 0
        return coreCount
    }

    /** GPU busy 0..100 from the KGSL busy/total pair, latched between
     *  windows; otherwise the first KGSL load file that parses. null if
     *  no source parses. */
    private fun gpuBusy(): Float? {
        val raw = runCatching { File(KGSL).readText().trim() }.getOrNull()
        val parts = raw?.let { text -> Regex("\\s+").split(text).map { it.toLongOrNull() } }
        val busy = parts?.getOrNull(0)
        val total = parts?.getOrNull(1)
        if (busy != null && total != null) {
            val now = SystemClock.elapsedRealtime()
            if (total > 0) {
                gpuLatched = (busy * 100f / total).coerceIn(0f, 100f)
                gpuWindowAt = now
            } else if (gpuWindowAt != 0L && now - gpuWindowAt > GPU_HOLD_MS) {
                // Past the hold an idle pair reads as zero instead of the
                // last latched window.
                gpuLatched = 0f
            }
            return gpuLatched
        }
        for (p in listOf(
            "/sys/class/kgsl/kgsl-3d0/devfreq/gpu_load",
            "/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage",
        )) {
            runCatching { Regex("\\d+(\\.\\d+)?").find(File(p).readText())?.value?.toFloat() }
                .getOrNull()?.let { return it.coerceIn(0f, 100f) }
        }
        return null
    }

    /** Resident set of this process: pages × 4096 / 2^20. */
    private fun appRamMb(): Long? = runCatching {
        val statm = File("/proc/self/statm").readLines()[0].split(' ')
        statm[1].toLong() * PAGE_SIZE / (1024L * 1024L) // resident pages
    }.getOrNull()

    /** Whole system in use: MemTotal − MemAvailable. */
    private fun sysRamUsedMb(): Long? = meminfo()?.let { (total, avail) -> (total - avail) / 1024 }

    private fun sysRamTotalMb(): Long? = meminfo()?.let { (total, _) -> total / 1024 }

    private fun meminfo(): Pair<Long, Long>? = runCatching {
        var total = 0L
        var avail = 0L
        File("/proc/meminfo").forEachLine { line ->
            val parts = line.split(Regex("[:\\s]+"))
            when (parts.getOrNull(0)) {
                "MemAvailable" -> avail = parts.getOrNull(1)?.toLongOrNull() ?: 0L
                "MemTotal" -> total = parts.getOrNull(1)?.toLongOrNull() ?: 0L
            }
        }
        if (total > 0) total to avail else null
    }.getOrNull()

    /** Battery temperature (°C), capacity, charging state, and charge power
     *  (W) when [withPower]. Power costs a BatteryManager property read, so
     *  it is gated on the POWER row. */
    private fun battery(ctx: Context, withPower: Boolean): BatteryReading? = runCatching {
        val intent = ctx.registerReceiver(
            null, IntentFilter(Intent.ACTION_BATTERY_CHANGED),
        ) ?: return@runCatching null
        val tempC = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
            .takeIf { it != Int.MIN_VALUE }?.let { it / 10f } // tenths of °C
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val chg = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0 ||
            status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val pct = if (level >= 0) {
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
            level * 100 / (if (scale > 0) scale else 100)
        } else {
            null
        }
        val voltageMv = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0) // mV
        val current = if (!withPower) {
            0L
        } else {
            // Current now: µA on most devices, mA on some — a magnitude
            // under 20000 is taken as mA.
            runCatching {
                ctx.getSystemService(BatteryManager::class.java)
                    ?.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
            }.getOrNull() ?: 0L
        }
        val amps = if (current == 0L || current == Long.MIN_VALUE) {
            -1f // no valid sample
        } else {
            val magnitude = abs(current)
            if (magnitude < 20_000) magnitude / 1_000f else magnitude / 1_000_000f
        }
        val watts = if (voltageMv > 0 && amps > 0) voltageMv / 1000f * amps else null
        BatteryReading(watts, chg, tempC, pct)
    }.getOrNull()
}
