/*
 * Checks the port rules. PortEvents parses single JSON lines from the porter, and PortState turns
 * a run's lines into stage, progress and log fields and keeps a history in PrefsStore. PortRunner
 * builds the porter's argument list, and FolderScanner reads title ids and finished packs. Every
 * state() call makes a new attached PortState over the same prefs, so a later instance sees what
 * earlier ones stored, including a run left marked as running.
 */
package com.nx.android.domain

import com.nx.android.appstate.PortState
import com.nx.android.appstate.PortState.Phase
import com.nx.android.data.AppLocale
import com.nx.android.data.PortRunner
import com.nx.android.data.PrefsStore
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules of a port: the porter's events, the port state and its history, the porter's arguments, packs in the output dir. */
@RunWith(RobolectricTestRunner::class)
class PortRulesTest {
    private val prefs = PrefsStore(RuntimeEnvironment.getApplication())
    private fun state() = PortState(prefs, AppLocale(RuntimeEnvironment.getApplication(), prefs)).also { it.attach() }

    @Test
    fun parsesEachEventKindAndNothingElse() {
        // stage and stages come out as numbers and name as given.
        val stage = PortEvents.parse("""{"kind": "stage", "stage": 2, "stages": 5, "name": "Pack"}""")!!
        assertEquals(listOf("stage", "2", "5", "Pack"), listOf(stage.kind, "${stage.stage}", "${stage.stages}", stage.name))
        val progress = PortEvents.parse(""" {"kind":"progress","frac":0.5,"name":"Pack","step":"env"} """)!!
        assertEquals(listOf("progress", "0.5", "env"), listOf(progress.kind, "${progress.frac}", progress.step))
        // A progress event without frac gets -1 as its fraction.
        assertEquals(-1f, PortEvents.parse("""{"kind":"progress","step":"x"}""")!!.frac)
        assertEquals("hi", PortEvents.parse("""{"kind":"say","msg":"hi"}""")!!.message)
        val result = PortEvents.parse("""{"kind":"result","data":"/o/d","apk":"/o/a.apk","package":"com.zlport.game.t01"}""")!!
        assertEquals(listOf("/o/d", "/o/a.apk", "com.zlport.game.t01"), listOf(result.data, result.apk, result.pkg))
        // Plain text, an empty line, broken JSON and a JSON array all parse to null.
        listOf("plain text", "", "{not json", "[1, 2]").forEach { assertNull(it, PortEvents.parse(it)) }
    }

    @Test
    fun linesDriveTheStateAndFinishNeedsAResult() {
        val s = state()
        s.begin("/g/Game [0100000000010000].nsp")
        s.onLine("""{"kind":"stage","stage":1,"stages":3,"name":"Read"}""")
        // A later progress line without frac changes the step but keeps the last fraction, 0.25. A
        // line that is not an event goes to the log.
        s.onLine("""{"kind":"progress","frac":0.25,"step":"keys"}""")
        s.onLine("""{"kind":"progress","step":"title"}""")
        s.onLine("not an event")
        assertEquals(listOf("1/3", "Read", "title", "0.25"), listOf("${s.stageOf}/${s.stages}", s.stageName, s.stageStep, "${s.progress}"))
        assertTrue(s.log.contains("not an event"))
        s.onLine("""{"kind":"result","data":"/o/d","apk":"/o/a.apk"}""")
        // finish after a result line records DONE, with the result's data and apk in the newest
        // history entry.
        s.finish()
        assertEquals(Phase.DONE, s.phase)
        assertEquals(listOf("/o/d", "/o/a.apk"), s.history[0].let { listOf(it.out, it.standaloneApk) })

        // Without a result line, finish gives FAILED. A new state sees both runs, newest first.
        s.begin("/g/Other.nsp"); s.onLine("""{"kind":"say","msg":"no pack"}"""); s.finish()
        assertEquals(Phase.FAILED, s.phase)
        assertEquals(listOf(Phase.FAILED, Phase.DONE), state().history.map { it.phase })
    }

    @Test
    fun historyKeepsTwentyForgetsMalformedAndMarksInterrupted() {
        val s = state()
        // 25 begin/cancel pairs leave only the newest 20 in the stored history, with g24 at index
        // 0.
        repeat(25) { s.begin("g$it"); s.cancel() }
        assertEquals(20, state().history.size)
        assertEquals("g24", s.history[0].game)

        // One malformed entry (here an unknown phase) drops the whole stored history, the valid
        // entry included.
        prefs.put("port.history", """[{"game":"a","phase":"DONE"},{"phase":"NOPE"}]""")
        assertTrue(state().history.isEmpty())

        // A leftover port.running path becomes an INTERRUPTED entry for that game in the next
        // state, and the key is cleared.
        prefs.put("port.running", "/g/Left.nsp")
        val after = state()
        assertEquals(Phase.INTERRUPTED, after.history[0].phase)
        assertEquals("/g/Left.nsp", after.history[0].game)
        assertEquals("", prefs.str("port.running"))
    }

    @Test
    fun portArgsCarryEachFlag() {
        // The flags follow the fixed arguments in this order. ALIAS_AUTO and false add nothing, a
        // headroom of 0 is still written, and the driver and --no-lsfg come last.
        val base = listOf("-m", "porter", "port", "g.nsp", "-k", "k", "-o", "o", "--progress", "json", "--app")
        assertEquals(base, PortRunner.portArgs("g.nsp", "k", "o", false, false, false, ALIAS_AUTO, false))
        assertEquals(
            base + listOf("--touch", "--fps60", "--experimental", "--alias-headroom", "0", "--vulkan-driver", "turnip", "--no-lsfg"),
            PortRunner.portArgs("g.nsp", "k", "o", true, true, true, 0, true, "turnip"),
        )
    }

    @Test
    fun scannerFindsTitleIdsCompletePacksAndNames() {
        // titleIdIn takes a bracketed 16-hex-digit id and upper-cases it. A missing bracket, a
        // wrong length or the id starting with 11 gives null.
        assertEquals("0100ABCDEF010000", FolderScanner.titleIdIn("Game [0100abcdef010000] [v1].nsp"))
        listOf("Game.nsp", "Game [1100000000010000].nsp", "Game [010000000001].nsp").forEach { assertNull(FolderScanner.titleIdIn(it)) }

        val out = Files.createTempDirectory("out").toFile()
        // pack writes nx2a-data.json when an id is given and host/libdmplay.so when host is true.
        fun pack(dir: String, id: String?, host: Boolean) = File(out, dir).apply {
            mkdirs()
            id?.let { File(this, "nx2a-data.json").writeText("""{"title_id":"$it","name":"N"}""") }
            if (host) File(this, "host/libdmplay.so").apply { parentFile!!.mkdirs() }.writeText("so")
        }
        pack("0100000000010000-data", "0100000000010000", true)
        pack("0100000000020000-data", "0100000000020000", false)
        pack("0100000000030000-data", null, true)
        pack("0100000000040000", "0100000000040000", true)
        // Only the folder ending in -data that has both the json and the host library is indexed.
        // A missing json, a missing library or a folder without -data leaves the pack out.
        assertEquals(setOf("0100000000010000"), FolderScanner.outIndex(out).keys)

        // displayName cuts the name at the first bracket or parenthesis. A name that would end up
        // empty is kept whole, extension included.
        assertEquals("Foo", FolderScanner.displayName(File("Foo (Europe) [0100000000010000].nsp")))
        assertEquals("[0100000000010000].nsp", FolderScanner.displayName(File("[0100000000010000].nsp")))
    }
}
