package com.nx.android

import android.content.Intent
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import com.nx.android.appstate.PortState.Phase
import com.nx.android.data.Env
import com.nx.android.domain.FolderScanner
import com.nx.android.domain.GameStatus
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Builds tab's port job, through MainActivity, PortService, PortRunner and the stand-in porter. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class BuildsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dir = Files.createTempDirectory("builds").toFile()
    private val game = File(dir, "Some Game [0100000000010000].nsp").apply { writeText("nsp") }
    private val out = File(dir, "out")
    private val container get() = (app as NxApp).container

    @Before
    fun onboarded() {
        deviceSetup()
        val keys = File(dir, "prod.keys").apply { writeText("header_key = 00112233445566778899aabbccddeeff\n") }
        app.getSharedPreferences("nx2a", 0).edit().putBoolean("ob.completed", true)
            .putString("keys", keys.path).putString("out", out.path).commit()
        // An earlier start refreshed the tools, as on an onboarded device: this start's refresh keeps the tree.
        Env(app).apply { unpack {}; refreshTools() }
    }

    /** Opens the Builds tab on [game] and starts the port; PortService runs the porter. */
    private fun ComposeUiTest.startPort() {
        val activity = Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_TAB, 1)).setup().get()
        container.library.registerExtra(game)
        container.library.buildsTarget = game
        setContent { activity.composeView().Content() }
        onNodeWithText(app.getString(R.string.builds_start_action)).performScrollTo().performClick()
        val started = shadowOf(app).nextStartedService
        assertEquals(game.absolutePath, started.getStringExtra(PortService.GAME))
        Robolectric.buildService(PortService::class.java, started).create().startCommand(0, 1)
    }

    @Test
    fun portsTheGameToAPackAndAnApk() = runComposeUiTest {
        startPort()
        waitUntil(timeoutMillis = 20_000) { !container.port.running && container.port.history.isNotEmpty() }
        val port = container.port
        assertEquals(Phase.DONE, port.phase)
        val pack = File(out, "0100000000010000-data")
        assertEquals(pack.absolutePath, port.dataPath)
        assertEquals("Some Game", FolderScanner.outIndex(out)["0100000000010000"]!!.name)
        ZipFile(port.apkPath).use { apk ->
            assertTrue(apk.getInputStream(apk.getEntry("assets/zlport-game/env.txt")).reader().readText().contains("@ZLPORT_PACK@/"))
            assertTrue(apk.getEntry("assets/zlport-game/host/libdmplay.so") != null)
        }
        assertEquals(Phase.DONE, port.history[0].phase)
        onAllNodesWithText(app.getString(R.string.builds_artifact_path, pack.absolutePath)).onFirst().assertExists()
        onNodeWithText(pack.absolutePath).assertExists()    // the history entry's output
        waitUntil(timeoutMillis = 5_000) { container.library.statusOf(game) == GameStatus.DONE }
    }

    @Test
    fun cancelStopsThePorter() = runComposeUiTest {
        startPort()
        waitUntil(timeoutMillis = 10_000) { container.port.stageOf >= 1 }
        onNodeWithText(app.getString(R.string.builds_cancel_port)).performScrollTo().performClick()
        assertEquals(Phase.CANCELLED, container.port.phase)
        assertEquals(Phase.CANCELLED, container.port.history[0].phase)
        // The porter is gone: no pack is finished after the time a whole run takes.
        Thread.sleep(4_000)
        assertTrue(FolderScanner.outIndex(out).isEmpty())
        onNodeWithText(app.getString(R.string.builds_prev_cancelled)).assertExists()
    }
}
