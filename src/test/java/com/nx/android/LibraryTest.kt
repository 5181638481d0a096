/*
 * Runs MainActivity's library screen in Robolectric over a port pack written by hand, and drives
 * the per-game panel through taps on string resources. The @Before step marks onboarding complete,
 * points the output folder at shared storage and writes the pack's host, icon, language and driver
 * lists and descriptor. openPanel registers a .nsp file whose bracketed title id matches the pack,
 * waits until the library reports it DONE, and opens its panel. The results are read from the app
 * container, from files under the pack and out folders, from Robolectric's started-activity queue
 * and from the latest toast.
 */
package com.nx.android

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.OpenableColumns
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import com.nx.android.appstate.LibraryState
import com.nx.android.data.Player
import com.nx.android.data.PrefsStore
import com.nx.android.data.SaveBackup
import com.nx.android.domain.GameStatus
import com.nx.android.domain.Ported
import com.nx.android.game.GameActivity
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The config panel's jobs through MainActivity, the real LibraryState and AppActions, on a hand-made pack. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dir = Files.createTempDirectory("library").toFile()
    /**
     * The bracketed title id in this name is the one used by the pack folder and by the
     * descriptor's title_id.
     */
    private val game = File(dir, "Some Game [0100000000010000].nsp").apply { writeText("nsp") }
    private lateinit var out: File
    private val pack get() = File(out, "0100000000010000-data")
    private val container get() = (app as NxApp).container

    @Before
    fun onboardedWithAPort() {
        deviceSetup()
        // On shared storage, where the FileProvider and the picker reach.
        out = File(Environment.getExternalStorageDirectory(), "out")
        // commit() writes synchronously, so the activity built afterwards already sees onboarding
        // done and the output folder.
        app.getSharedPreferences("nx2a", 0).edit().putBoolean("ob.completed", true).putString("out", out.path).commit()
        File(pack, "host").mkdirs()
        File(pack, "host/libdmplay.so").writeText("so")
        // The path is relative to the test's working directory, which is the module folder.
        File("src/main/res/drawable/ic_launcher_mark.png").copyTo(File(pack, "icon.png"))
        // Each line is code=label. The test picks the label Chinese and expects DM_LANG=zh in
        // env.txt.
        File(pack, "languages.txt").writeText("en=English\nzh=Chinese\n")
        // The listed driver name matches the file written under drivers/.
        File(pack, "drivers.txt").writeText("a.so\n")
        File(pack, "drivers").mkdirs(); File(pack, "drivers/a.so").writeText("so")
        File(pack, "nx2a-data.json").writeText(
            """{"title_id":"0100000000010000","name":"Some Game","host":"host/libdmplay.so","host_front":"player-hud"}""")
    }

    /** MainActivity on the Library with [game] registered and done, its panel opened from the hero. */
    private fun ComposeUiTest.openPanel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        setContent { activity.composeView().Content() }
        container.library.registerExtra(game)
        // The wait lasts up to 5 s for the library to finish with the registered game before the
        // panel's button is pressed.
        waitUntil(timeoutMillis = 5_000) { container.library.statusOf(game) == GameStatus.DONE }
        onRoot().captureToImage().savePng("library.png")
        onNodeWithText(app.getString(R.string.lib_manage)).performClick()
        // Opening the panel also selects the game, which the later actions act on.
        assertEquals(game, container.library.selected)
    }

    /**
     * The last matching node is pressed, so when a label appears more than once, the one last in
     * the tree is used.
     */
    private fun ComposeUiTest.tap(id: Int) = onAllNodesWithText(app.getString(id)).onLast().performScrollTo().performClick()

    @Test
    fun configAndPackEnvPersist() = runComposeUiTest {
        openPanel()
        assertFalse(container.library.configOf(game).touch)
        tap(R.string.builds_touch)
        tap(R.string.lib_experimental)
        onRoot().captureToImage().savePng("library-panel.png")
        assertTrue(container.library.configOf(game).touch)
        // A fresh library (the next launch) reads it back from the prefs.
        val next = LibraryState(PrefsStore(app), container.port).configOf(game)
        // fps60 was never tapped, so it must still be off.
        assertTrue(next.touch && next.experimental && !next.fps60)
        // The pack's language and driver go to its env.txt.
        onNodeWithText("—").performScrollTo().performClick()
        onNodeWithText("Chinese").performClick()
        tap(R.string.builds_driver)
        onAllNodesWithText("a.so").onLast().performClick()
        // The language line comes before the driver line, even though the driver was picked last.
        assertEquals(listOf("DM_LANG=zh", "DM_VK_DRIVER=a.so"), File(pack, "env.txt").readLines())
    }

    @Test
    fun runStartsThenResumes() = runComposeUiTest {
        openPanel()
        tap(R.string.common_run)
        // The running state and the title id are set at once, before the asynchronous start
        // finishes.
        assertTrue(container.player.running)
        assertEquals("0100000000010000", container.player.titleId)
        // Player.run copies the host off the main thread, then starts the game.
        var started: Intent? = null
        waitUntil(timeoutMillis = 5_000) {
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedActivity removes the intent from the queue, so a found intent is kept
            // across later polls that return null.
            started = shadowOf(app).nextStartedActivity ?: started
            started != null
        }
        assertEquals(GameActivity::class.java.name, started!!.component!!.className)
        // The extra is read by its literal key, pack.
        assertEquals(pack.absolutePath, started!!.getStringExtra("pack"))
        // The game's process is alive: the same title resumes instead of starting again.
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A running process with the :play suffix makes the app treat the game as alive.
        shadowOf(am).setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply { processName = "com.nx.android:play" }))
        tap(R.string.common_continue)
        val resumed = shadowOf(app).nextStartedActivity
        // A resume only brings the game to the front: the flags are exactly REORDER_TO_FRONT and
        // no pack extra is sent.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, resumed.flags)
        assertEquals(null, resumed.getStringExtra("pack"))
        // While it plays, its artifact can't be deleted.
        tap(R.string.lib_delete_artifact)
        assertEquals(app.getString(R.string.lib_delete_failed_busy), ShadowToast.getTextOfLatestToast())
        assertTrue(pack.isDirectory)
    }

    @Test
    fun runWithAMissingHostLaunchesNothing() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var launched: Boolean? = null
        Player.run(activity, Ported(pack, File(pack, "host/gone.so"), null, "0100000000010000"), "Some Game") { launched = it }
        // The loop has no deadline: it polls until the callback reports, idling the main looper
        // between sleeps.
        while (launched == null) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(false, launched)
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun deleteAfterConfirm() = runComposeUiTest {
        openPanel()
        tap(R.string.lib_delete_artifact)
        // The confirmation names the pack path that will be removed.
        onNodeWithText(app.getString(R.string.lib_delete_artifact_what, pack.path)).assertExists()
        onNodeWithText(app.getString(R.string.common_ok)).performClick()
        assertFalse(pack.exists())
        assertEquals(app.getString(R.string.lib_artifact_deleted), ShadowToast.getTextOfLatestToast())
        // With the pack gone, the game falls back to NOT_PORTED and the panel shows the
        // missing-artifact state.
        assertEquals(GameStatus.NOT_PORTED, container.library.statusOf(game))
        onNodeWithText(app.getString(R.string.lib_artifact_missing_state)).assertExists()
        onRoot().captureToImage().savePng("library-panel-deleted.png")
    }

    @Test
    fun savesExportShareAndImportWithABackup() = runComposeUiTest {
        val live = SaveBackup.liveDir(app.filesDir, "0100000000010000")
        File(live, "slot1").apply { parentFile!!.mkdirs(); writeText("exported") }
        openPanel()
        tap(R.string.lib_export_saves)
        // The export writes exactly one package under out/saves, and its name carries the title
        // id.
        val pkg = File(out, "saves").listFiles()!!.single()
        assertEquals(app.getString(R.string.lib_exported_to, pkg.path), ShadowToast.getTextOfLatestToast())
        assertEquals("0100000000010000", SaveBackup.titleIdIn(pkg.name))

        // Shared through the FileProvider: a content URI that reads back the package.
        tap(R.string.lib_share_saves)
        // The started intent is a chooser, and the send intent is inside its EXTRA_INTENT.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.nx.android.files", uri.authority)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Sharing writes a second package, so the shared one is the file that is not pkg.
        val shared = File(out, "saves").listFiles()!!.first { it != pkg }
        // Reading through the content URI returns as many bytes as the file holds.
        assertEquals(shared.length(), app.contentResolver.openInputStream(uri)!!.use { it.readBytes().size.toLong() })
        app.contentResolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals(shared.name, it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
        }

        // Import the first package back: the current save is backed up first.
        File(live, "slot1").writeText("changed")
        tap(R.string.lib_import_saves)
        onNodeWithText(pkg.name).performClick()
        onNodeWithText(app.getString(R.string.picker_pick_file)).performClick()
        onNodeWithText(app.getString(R.string.lib_import_confirm_body, pkg.name)).assertExists()
        onNodeWithText(app.getString(R.string.common_ok)).performClick()
        // The import restores the exported text, and the earlier content is kept in one backup
        // folder under the pack's saves.
        assertEquals("exported", File(live, "slot1").readText())
        val backup = File(pack, "saves").listFiles()!!.single()
        assertEquals("changed", File(backup, "slot1").readText())
        assertEquals(app.getString(R.string.lib_imported_backup, backup.name), ShadowToast.getTextOfLatestToast())
    }
}
