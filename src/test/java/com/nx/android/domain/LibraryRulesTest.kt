/*
 * Checks the library's file rules under a TemporaryFolder: game status and run action, unpacking
 * and naming save packages, backing up and swapping live save folders, the pack's env.txt,
 * languages.txt and drivers.txt, per-game config JSON, and copying the runtime log. file writes a
 * text file whose content defaults to its own path. zip writes pkg.zip from the given entry names,
 * replacing it on each call. refusal unpacks such a zip and turns a SaveBackup.Refused into its
 * Refusal, or gives null when unpacking succeeds.
 */
package com.nx.android.domain

import com.nx.android.data.GameLog
import com.nx.android.data.SaveBackup
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The library's rules: status and run action, save packages and backups, the pack's env, per-game config, the runtime log. */
class LibraryRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun file(path: String, text: String = path) = File(tmp.root, path).apply { parentFile.mkdirs(); writeText(text) }

    private fun zip(vararg entries: String): File = File(tmp.root, "pkg.zip").apply {
        // Entries ending in '/' are written as directories with no body; every other entry holds
        // its own name as bytes.
        ZipOutputStream(outputStream()).use { z -> entries.forEach { z.putNextEntry(ZipEntry(it)); if (!it.endsWith("/")) z.write(it.toByteArray()); z.closeEntry() } }
    }

    private fun refusal(vararg entries: String): SaveBackup.Refusal? =
        try { SaveBackup.unpack(zip(*entries), File(tmp.root, "dest")); null } catch (e: SaveBackup.Refused) { e.refusal }

    @Test
    fun statusAndRunAction() {
        val game = File("/g/Game.nsp")
        // ported maps the game's absolute path to a Ported whose host library exists. The delete
        // below shows statusOf reports DONE only while that file is present.
        val ported = mapOf(game.absolutePath to Ported(tmp.root, file("host/libdmplay.so"), null, "0100000000010000"))
        assertEquals(GameStatus.DONE, LibraryLogic.statusOf(game, ported, false, ""))
        // With a port running, PORTING wins only when the running path equals this game's absolute
        // path; a run on another game leaves it DONE.
        assertEquals(GameStatus.DONE, LibraryLogic.statusOf(game, ported, true, "/g/Other.nsp"))
        assertEquals(GameStatus.PORTING, LibraryLogic.statusOf(game, ported, true, game.absolutePath))
        assertEquals(GameStatus.NOT_PORTED, LibraryLogic.statusOf(game, emptyMap(), false, ""))
        File(tmp.root, "host/libdmplay.so").delete()
        assertEquals(GameStatus.NOT_PORTED, LibraryLogic.statusOf(game, ported, false, ""))

        // RESUME needs the first flag true, both ids equal and the last flag true. Breaking any
        // one of these gives START.
        assertEquals(RunAction.RESUME, LibraryLogic.runAction(true, "A", "A", true))
        assertEquals(RunAction.START, LibraryLogic.runAction(true, "A", "A", false))
        assertEquals(RunAction.START, LibraryLogic.runAction(true, "B", "A", true))
        assertEquals(RunAction.START, LibraryLogic.runAction(false, "A", "A", true))
    }

    @Test
    fun unpackRefusesBadPackages() {
        // 'a/../../x' resolves above the destination and is PATH_ESCAPES. An absolute path, a
        // backslash or a drive-like colon is BAD_PATH.
        assertEquals(SaveBackup.Refusal.PATH_ESCAPES, refusal("a/../../x"))
        assertEquals(SaveBackup.Refusal.BAD_PATH, refusal("/etc/x"))
        assertEquals(SaveBackup.Refusal.BAD_PATH, refusal("a\\b"))
        assertEquals(SaveBackup.Refusal.BAD_PATH, refusal("c:x"))
        // MAX_ENTRIES plus one empty directory entries are refused, so the limit counts entries,
        // not bytes.
        assertEquals(SaveBackup.Refusal.TOO_MANY_ENTRIES, refusal(*Array(SaveBackup.MAX_ENTRIES + 1) { "d$it/" }))
        // Relative to tmp/dest, 'a/../../x' would have landed at tmp/x, so this shows the refused
        // package wrote nothing outside.
        assertFalse(File(tmp.root, "x").exists())
    }

    @Test
    fun unpackFindsTheTrees() {
        // With one top-level folder X, that folder is the tree and X.device beside it is the
        // device tree.
        val one = SaveBackup.unpack(zip("X/a.sav", "X.device/d.bin"), File(tmp.root, "one"))
        assertEquals("X", one.tree.name)
        assertEquals("X.device", one.device!!.name)

        // Several top-level folders are gathered under dest/tree with their paths kept, and
        // A.device is still picked as the device tree.
        val several = SaveBackup.unpack(zip("A/1", "B/2", "A.device/d"), File(tmp.root, "several"))
        assertEquals(File(tmp.root, "several/tree"), several.tree)
        assertTrue(File(several.tree, "A/1").isFile && File(several.tree, "B/2").isFile)
        assertEquals("A.device", several.device!!.name)

        // A package holding only a .device folder yields an empty tree folder.
        val deviceOnly = SaveBackup.unpack(zip("X.device/d.bin"), File(tmp.root, "deviceOnly"))
        assertEquals(0, deviceOnly.tree.listFiles()!!.size)
        assertEquals("X.device", deviceOnly.device!!.name)

        // Loose files at the root make dest itself the tree, with no device tree.
        val loose = SaveBackup.unpack(zip("a.sav"), File(tmp.root, "loose"))
        assertEquals(File(tmp.root, "loose"), loose.tree)
        assertNull(loose.device)
    }

    @Test
    fun packageNamesAndFreeNames() {
        // ':' and ' ' each become '_', then name, title id and stamp are joined by '-' and given
        // .zip. A name of only colons falls back to 'save', and an empty id to 'unknown'.
        val name = SaveBackup.packageName("Zelda: BotW", "0100000000010000", "20240101-120000")
        assertEquals("Zelda__BotW-0100000000010000-20240101-120000.zip", name)
        assertEquals("save-unknown-s-1.zip", SaveBackup.packageName(":::", "", "s-1"))
        // titleIdIn takes the 16-hex-digit id before the stamp and upper-cases it. It only reads
        // names ending in .zip, and a non-hex middle gives null.
        assertEquals("0100000000010000", SaveBackup.titleIdIn(name))
        assertEquals("01000000000100AB", SaveBackup.titleIdIn("my-game-01000000000100ab-20240101-120000.zip"))
        assertNull(SaveBackup.titleIdIn("game-0100000000010000-20240101-120000.txt"))
        assertNull(SaveBackup.titleIdIn("game-nothex-20240101-120000.zip"))

        // freeName returns dest while it is unused. Otherwise it tries -2, -3 and so on before the
        // extension and returns the first free name.
        val dest = File(tmp.root, "a.zip")
        assertEquals(dest, SaveBackup.freeName(dest))
        dest.writeText("")
        assertEquals(File(tmp.root, "a-2.zip"), SaveBackup.freeName(dest))
        File(tmp.root, "a-2.zip").writeText("")
        assertEquals(File(tmp.root, "a-3.zip"), SaveBackup.freeName(dest))
    }

    @Test
    fun backupAndSwapIn() {
        val live = File(tmp.root, "save/T"); val device = File(tmp.root, "save/T_device")
        val packSaves = File(tmp.root, "pack/saves")
        // backup gives null when the live folder is missing or empty.
        assertNull(SaveBackup.backup(live, device, packSaves, "s1"))      // no live dir
        live.mkdirs()
        assertNull(SaveBackup.backup(live, device, packSaves, "s1"))      // nothing in it
        file("save/T/slot1", "old"); file("save/T_device/d", "olddev")
        // The copy goes to packSaves/<stamp>-before-import, with the device folder beside it as
        // the same name plus .device.
        val root = SaveBackup.backup(live, device, packSaves, "s1")!!
        assertEquals("s1-before-import", root.name)
        assertEquals("old", File(root, "slot1").readText())
        assertEquals("olddev", File(packSaves, "s1-before-import.device/d").readText())

        file("in/tree/slot2", "new"); file("in/dev/d2", "newdev")
        // swapIn replaces the live and device folders as a whole: the old slot1 and d are gone and
        // only the staged contents remain.
        SaveBackup.swapIn(File(tmp.root, "in/tree"), File(tmp.root, "in/dev"), live, device)
        assertEquals(listOf("slot2"), live.list()!!.toList())
        assertEquals(listOf("d2"), device.list()!!.toList())
        // Without a device tree the old device dir goes; nothing staged is left behind.
        SaveBackup.swapIn(File(tmp.root, "in/tree"), null, live, device)
        assertFalse(device.exists())
        assertEquals(setOf("T"), File(tmp.root, "save").list()!!.toSet())
    }

    @Test
    fun packEnvLanguagesDriversAndSet() {
        val pack = tmp.root
        file("env.txt", "A=1\r\nDM_LANG=ja\nDM_VK_DRIVER=old.so\n")
        // current reads DM_LANG and DM_VK_DRIVER and copes with CRLF line ends.
        assertEquals("ja" to "old.so", PackEnv.current(pack))
        // set rewrites env.txt with LF endings, keeping other lines in order and ending with a
        // newline. Passing null removes that key entirely.
        PackEnv.set(pack, "en", "x.so")
        assertEquals(listOf("A=1", "DM_LANG=en", "DM_VK_DRIVER=x.so", ""), File(pack, "env.txt").readText().split("\n"))
        assertEquals("en" to "x.so", PackEnv.current(pack))
        PackEnv.set(pack, null, null)
        assertEquals("A=1\n", File(pack, "env.txt").readText())
        assertEquals(null to null, PackEnv.current(pack))

        file("languages.txt", "# codes\r\nen=English\nzh=中文\n\nfr=\n")
        // Comment lines and blank lines are skipped, and an empty label falls back to the code
        // itself.
        assertEquals(listOf("en" to "English", "zh" to "中文", "fr" to "fr"), PackEnv.languages(pack))

        file("drivers.txt", "a.so\nb.so\n"); file("drivers/a.so")
        // drivers keeps only the names in drivers.txt whose file exists under drivers/; b.so has
        // no file there.
        assertEquals(listOf("a.so"), PackEnv.drivers(pack))
        // driverChoices puts a blank-label default with a null path first, then the user drivers
        // as given, then the pack drivers with their name as path.
        assertEquals(listOf("" to null, "Mine" to "/d/m.so", "a.so" to "a.so"), PackEnv.driverChoices(pack, listOf("Mine" to "/d/m.so")))
    }

    @Test
    fun gameConfigJsonRoundTripAndPartial() {
        val c = GameConfig(touch = true, fps60 = false, experimental = true, aliasHeadroom = 3, vulkanDriver = "turnip")
        // A round trip through JSON text must return an equal config. Missing keys decode to
        // GameConfig defaults, so {} gives the default config.
        assertEquals(c, GameConfigJson.decode(JSONObject(GameConfigJson.encode(c).toString())))
        assertEquals(GameConfig(fps60 = true), GameConfigJson.decode(JSONObject("""{"fps60":true}""")))
        assertEquals(GameConfig(), GameConfigJson.decode(JSONObject()))
    }

    @Test
    fun gameLogCopyTo() {
        val pack = File(tmp.root, "pack").apply { mkdirs() }
        val dest = File(tmp.root, "logs")
        // copyTo returns null while the pack has no log. The copy is named after the game with
        // spaces turned into '_' plus -log.txt, and an empty name gives game-log.txt.
        assertNull(GameLog.copyTo(pack, dest, "Some Game"))
        File(pack, GameLog.FILE).writeText("line 1\n")
        assertEquals(File(dest, "Some_Game-log.txt"), GameLog.copyTo(pack, dest, "Some Game"))
        File(pack, GameLog.FILE).writeText("line 2\n")
        val again = GameLog.copyTo(pack, dest, "")!!
        assertEquals("game-log.txt", again.name)
        // The second copy holds the current log text and does not replace the first one, which has
        // a different name.
        assertEquals("line 2\n", again.readText())
        assertEquals(setOf("Some_Game-log.txt", "game-log.txt"), dest.list()!!.toSet())
    }
}
