/*
 * Checks the onboarding rules with plain facts: the ready ObFacts meets every gate, and each check
 * flips one field with copy to see which step stops. It also feeds DoctorOutput text in which the
 * JSON row array sits among other bracketed text, maps those rows to EnvCheck rows and chips, and
 * unpacks hand-built tar streams with Tar.unpack. The tar helpers write 512-byte headers holding
 * only the fields Tar reads, pad each body to 512 bytes and end with two zero blocks.
 */
package com.nx.android.domain

import com.nx.android.data.Tar
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.nio.file.Files
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the wizard and the env check rest on: step gates, the doctor's output, its rows, the tar reader. */
@RunWith(RobolectricTestRunner::class)
class OnboardingRulesTest {
    private val ready = ObFacts(storageOk = true, freeGB = 2, neededGB = 1, envReady = true, keysPath = "/k", keysOk = true, keysSkipped = false)

    @Test
    fun stepsAdvanceOnRealFactsAndResumeAtTheFirstUnmet() {
        // Every step but the last advances on ready facts. DONE cannot advance but can still act.
        assertTrue(ObStep.entries.dropLast(1).all { OnboardingLogic.canAdvance(it, ready) })
        assertFalse(OnboardingLogic.canAdvance(ObStep.DONE, ready))
        assertTrue(OnboardingLogic.canAct(ObStep.DONE, ready))
        // WELCOME needs storage access and enough free space; freeGB 0 against neededGB 1 blocks
        // it.
        assertFalse(OnboardingLogic.canAdvance(ObStep.WELCOME, ready.copy(storageOk = false)))
        assertFalse(OnboardingLogic.canAdvance(ObStep.WELCOME, ready.copy(freeGB = 0)))
        assertFalse(OnboardingLogic.canAdvance(ObStep.ENV, ready.copy(envReady = false)))
        assertFalse(OnboardingLogic.canAdvance(ObStep.KEYS, ready.copy(keysOk = false)))
        // A skipped keys step counts as met even when the keys are not valid.
        assertTrue(OnboardingLogic.canAdvance(ObStep.KEYS, ready.copy(keysOk = false, keysSkipped = true)))

        // revalidate keeps the current step while all facts hold, and otherwise falls back to the
        // earliest unmet step. With env and keys both unmet it stops at ENV.
        assertEquals(ObStep.DONE, OnboardingLogic.revalidate(ObStep.DONE, ready))
        assertEquals(ObStep.WELCOME, OnboardingLogic.revalidate(ObStep.KEYS, ready.copy(storageOk = false)))
        assertEquals(ObStep.ENV, OnboardingLogic.revalidate(ObStep.DONE, ready.copy(envReady = false)))
        assertEquals(ObStep.KEYS, OnboardingLogic.revalidate(ObStep.DONE, ready.copy(keysOk = false)))
        assertEquals(ObStep.DONE, OnboardingLogic.revalidate(ObStep.DONE, ready.copy(keysOk = false, keysSkipped = true)))
        assertEquals(ObStep.ENV, OnboardingLogic.revalidate(ObStep.ENV, ready.copy(envReady = false, keysOk = false)))
    }

    @Test
    fun doctorRowsAreFoundAmongOtherTextAndLevelled() {
        val rows = """[{"name": "Python modules", "ok": true, "required": true, "detail": "lz4", "fix": "none"},
            {"name": "Disk space", "ok": false, "detail": "0 GB free", "fix": "Free some space"},
            {"name": "Cache", "ok": false, "required": false, "detail": "cold", "fix": "warm it"},
            {"name": "prod.keys", "ok": true, "detail": "2 keys"}, {"name": "adb", "ok": false, "required": false},
            {"ok": true}, 7]"""
        // rows picks out the array of objects: the '[tools]', '[1, 2]' and '[exit 0]' text does
        // not count. The trailing 7 is removed from the text here first.
        val found = DoctorOutput.rows("checking [tools]\n[1, 2]\n" + rows.replace(", 7]", "]") + "\ndone [exit 0]\n")!!
        assertEquals("2 keys", DoctorOutput.row(found, "prod.keys")!!.optString("detail"))
        assertNull(DoctorOutput.row(found, "clang"))
        // Null for empty text, text with no brackets, arrays holding no objects, and an unfinished
        // array.
        listOf("", "no rows here", "[1, 2] [] [\"a\"]", "[{\"name\": ").forEach { assertNull(it, DoctorOutput.rows(it)) }

        // Only three rows come out. A passing row is OK with no fix, a failing row without
        // 'required' is BAD, and a failing row with required false is HINT. The prod.keys, adb,
        // nameless and non-object items are not in the result.
        assertEquals(listOf(
            EnvCheck.Row("Python modules", EnvCheck.Level.OK, "lz4"),
            EnvCheck.Row("Disk space", EnvCheck.Level.BAD, "0 GB free", "Free some space"),
            EnvCheck.Row("Cache", EnvCheck.Level.HINT, "cold", "warm it"),
        ), EnvCheck.rows(JSONArray(rows)))
        // READY needs both env and keys; env alone gives NOT_READY.
        assertEquals(EnvCheck.Chip.READY, EnvCheck.chip(envReady = true, keysOk = true))
        assertEquals(EnvCheck.Chip.NOT_READY, EnvCheck.chip(envReady = true, keysOk = false))
    }

    /** A tar of [entries] (header fields Tar reads: name, mode, size, type, link) and its end blocks. */
    private fun tar(vararg entries: ByteArray) = entries.fold(ByteArray(0)) { a, b -> a + b } + ByteArray(1024)

    /**
     * Header layout: name at 0 (first 100 chars), octal mode at 100, octal size at 124, type flag
     * at 156, link name at 157. The body is padded to the next 512 boundary, so a 10-byte body
     * gets 502 zero bytes and a 512-byte one gets none.
     */
    private fun entry(name: String, type: Char = '0', body: String = "", link: String = "", mode: Int = "644".toInt(8)): ByteArray {
        val h = ByteArray(512)
        fun put(at: Int, s: String) = s.toByteArray().copyInto(h, at)
        put(0, name.take(100)); put(100, "%07o".format(mode)); put(124, "%011o".format(body.length)); put(157, link)
        h[156] = type.code.toByte()
        val data = body.toByteArray()
        return h + data + ByteArray((512 - data.size % 512) % 512)
    }

    /**
     * Builds a pax 'x' entry whose record is '<len> key=value\n', where len counts its own digits.
     * For the path record here rec is 33 chars, so n starts at 34; 2 digits plus 33 gives 35, not
     * 34, so n becomes 35, and '35' plus rec is exactly 35 bytes.
     */
    private fun pax(key: String, value: String): ByteArray {
        val rec = " $key=$value\n"
        var n = rec.length + 1
        if ("$n".length + rec.length != n) n++
        return entry("PaxHeaders/x", 'x', "$n$rec")
    }

    @Test
    fun tarKeepsNamesModesAndLinksAndStaysInItsFolder() {
        val dest = Files.createTempDirectory("tar").toFile()
        val long = "usr/" + "deep/".repeat(30) + "python3.13"
        // The stream holds a GNU long name (an L entry with the full path, then a header with the
        // cut name), a pax path that renames the next entry, a symlink and a directory.
        Tar.unpack(ByteArrayInputStream(tar(
            entry("././@LongLink", 'L', long + "\u0000"), entry(long.take(100), body = "#!/bin/sh\n", mode = "755".toInt(8)),
            pax("path", "usr/lib/a-name-from-pax.so"), entry("ignored", body = "so"),
            entry("usr/lib/link.so", '2', link = "a-name-from-pax.so"),
            entry("usr/empty", '5'),
        )), dest)
        // The long-named file keeps mode 755, 'ignored' was written under the pax path instead,
        // and the symlink reads through to that pax-named file.
        assertEquals("#!/bin/sh\n", File(dest, long).readText())
        assertTrue(File(dest, long).canExecute())
        assertFalse(File(dest, "ignored").exists())
        assertEquals("so", File(dest, "usr/lib/link.so").readText())
        assertEquals("a-name-from-pax.so", Files.readSymbolicLink(File(dest, "usr/lib/link.so").toPath()).toString())
        assertTrue(File(dest, "usr/empty").isDirectory)

        val inner = File(dest, "inner")
        // A '../' name is refused with IOException.
        assertThrows(IOException::class.java) { Tar.unpack(ByteArrayInputStream(tar(entry("../evil", body = "x"))), inner) }
        // A symlink pointing at dest followed by an entry written through it is also refused. The
        // check below shows neither attempt left evil in dest.
        assertThrows(IOException::class.java) {
            Tar.unpack(ByteArrayInputStream(tar(entry("out", '2', link = dest.path), entry("out/evil", body = "x"))), inner)
        }
        assertFalse(File(dest, "evil").exists())
        dest.deleteRecursively()
    }
}
