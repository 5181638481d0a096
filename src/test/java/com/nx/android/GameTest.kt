/*
 * Runs GameActivity under Robolectric in landscape against a temp copy of the native engine, and
 * checks that launch, touch and key input, the drawer's frame-generation choice, pad-editor drags
 * and the text prompt all reach the engine. setUp builds a pack folder holding a JSON descriptor
 * and a host library, which is a byte copy of the native library. Each test then starts the
 * activity through launch, which always sets EXTRA_HOST to that engine copy. The tests read input
 * effects back from the pack's .last-input file and engine state from Native's JSON queries.
 * Compose overlays are reached by hosting the activity's ComposeView content in the test's own
 * Compose host.
 */
package com.nx.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import com.nx.android.data.FrameGenKnobs
import com.nx.android.data.FrameGenSettings
import com.nx.android.data.Player
import com.nx.android.data.PrefsStore
import com.nx.android.domain.FolderScanner
import com.nx.android.game.GameActivity
import com.nx.android.game.Native
import com.nx.android.ui.game.PadLayout
import com.nx.android.ui.game.PadView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The game on the stand-in engine: start, pad and keys, the drawer, the pad editor, the text prompt. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "land")
class GameTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The title id is used both in the pack folder name and in the descriptor's title_id, and is
     * passed as EXTRA_TITLE_ID, so all three agree.
     */
    private val id = "0100ABCD00010000"
    private lateinit var pack: File

    @Before
    fun setUp() {
        // Loads the same path that launch later passes as EXTRA_HOST, keeping the loaded library
        // and the requested host in step.
        loadNativeLibrary(engine)
        // hostRunning lives on GameActivity's companion and so outlives a test; it is cleared
        // before the pack is built.
        GameActivity.hostRunning = false
        pack = File(app.filesDir, "out/$id-data").apply { mkdirs() }
        // The descriptor's host path is relative to the pack and must match the file written just
        // below.
        File(pack, "nx2a-data.json").writeText(
            """{"title_id":"$id","name":"Demo","host":"host/libdmplay.so","host_front":"player-hud"}""",
        )
        // The host/ folder does not exist yet, so it is created before the copy.
        File(pack, "host/libdmplay.so").apply { parentFile!!.mkdirs() }.writeBytes(File(nativeLibPath()).readBytes())
    }

    /** A fresh game process: the host not yet started. */
    private fun launch(intent: Intent = Intent(app, GameActivity::class.java)
        .putExtra(GameActivity.EXTRA_PACK, pack.path).putExtra(GameActivity.EXTRA_TITLE_ID, id)): GameActivity {
        // Cleared on every launch because some tests launch twice, and the second launch must
        // start like a new process.
        GameActivity.hostRunning = false
        // The host this sandbox has loaded: Native binds to one library per class loader.
        intent.putExtra(GameActivity.EXTRA_HOST, engine)
        // setup() takes the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(GameActivity::class.java, intent).setup().get()
    }

    /**
     * The views are looked up by child index: the pad is child 1 and the ComposeView overlay is
     * child 2 of this root.
     */
    private fun GameActivity.root() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
    private fun GameActivity.pad() = root().getChildAt(1) as PadView
    private fun GameActivity.overlay(ui: ComposeUiTest) {
        // The overlay's content is rehosted in the test's Compose host so that its semantics nodes
        // can be queried and clicked.
        ui.setContent { (root().getChildAt(2) as ComposeView).Content() }
        ui.waitForIdle()
    }

    /** Click a drawer row, scrolled into view. */
    private fun ComposeUiTest.click(res: Int) = onNodeWithText(app.getString(res)).performScrollTo().performClick()

    private fun lastInput() = File(pack, ".last-input").readText()

    /**
     * A BACK key-down is how the drawer tests open the drawer.
     */
    private fun openDrawer(a: GameActivity) = a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))

    @Test
    fun startsThroughPlayerRun() {
        // The knobs are saved before the run, so the engine status checked later can only match if
        // the launch applied them.
        FrameGenSettings(PrefsStore(app), id).save(FrameGenKnobs(true, 3, 60, 50))
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        var ready: Boolean? = null
        Player.run(caller, FolderScanner.portFromPack(pack)!!, "Demo") { ready = it }
        val deadline = System.currentTimeMillis() + 10_000
        // Player.run reports through the callback. The loop idles the main looper every 20 ms and
        // gives up after 10 s, leaving ready null so the assert below fails.
        while (ready == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        assertEquals(true, ready)
        val intent = shadowOf(caller).nextStartedActivity
        val host = File(intent.getStringExtra(GameActivity.EXTRA_HOST)!!)
        assertEquals(File(Player.hostDir(app, id), "libdmplay.so"), host)
        assertTrue(host.readBytes().contentEquals(File(pack, "host/libdmplay.so").readBytes()))
        assertEquals(pack.absolutePath, intent.getStringExtra(GameActivity.EXTRA_PACK))

        // This reuses the intent Player.run built, but launch replaces its EXTRA_HOST with the
        // engine copy.
        val a = launch(intent)
        assertTrue(GameActivity.hostRunning && !a.isFinishing)
        val fg = JSONObject(Native.frameGenStatus())
        // The four values line up with the FrameGenKnobs arguments saved above: on, mult, target,
        // flow.
        assertEquals(listOf(true, 3, 60, 50), listOf(fg.getBoolean("on"), fg.getInt("mult"), fg.getInt("target"), fg.getInt("flow")))
        assertEquals(14, PadLayout.parse(Native.padLayout()).controls.size)
    }

    @Test
    fun padAndKeysReachTheEngine() {
        val a = launch()
        val pad = a.pad()
        // A control's cx and cy are in units of pad height, so a centre of (0.5, 0.3) on a
        // 400-pixel pad touches at (200, 120).
        val h = pad.height.toFloat()
        val btn = pad.controls().first { it.name == "a" }
        a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, btn.cx * h, btn.cy * h, 0))
        // The trailing space stops the match from also accepting a mask such as buttons=10.
        assertTrue(lastInput(), lastInput().contains("pad buttons=1 "))
        a.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, btn.cx * h, btn.cy * h, 0))
        assertTrue(lastInput().contains("pad buttons=0 "))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B))
        // action=0 is KeyEvent.ACTION_DOWN.
        assertTrue(lastInput().contains("code=${KeyEvent.KEYCODE_BUTTON_B} action=0"))
    }

    @Test
    fun frameGenSettingPersists() = runComposeUiTest {
        // A private Lossless DLL copy, as LosslessDll.ensure leaves it.
        File(app.filesDir, "lsfg/Lossless.dll").apply { parentFile!!.mkdirs() }
            .writeBytes(byteArrayOf('M'.code.toByte(), 'Z'.code.toByte()) + ByteArray(100_000))
        val a = launch()
        a.overlay(this)
        openDrawer(a)
        waitForIdle()
        onNodeWithText("3x").performScrollTo().performClick()
        // The virtual clock is advanced so that the label's update can settle before it is
        // checked.
        mainClock.advanceTimeBy(1_000)
        onNodeWithText(app.getString(R.string.drawer_generating) + " · 3x").assertExists()
        assertEquals(3, FrameGenSettings(PrefsStore(app), id).load().mult)

        // The engine's state is overwritten here, so the check after the relaunch passes only if
        // launch reapplies the saved 3x.
        Native.frameGenSet(false, 2, 0, 0)
        launch()
        val fg = JSONObject(Native.frameGenStatus())
        assertEquals(true to 3, fg.getBoolean("on") to fg.getInt("mult"))
    }

    @Test
    fun editorDragPersists() = runComposeUiTest {
        val a = launch()
        a.overlay(this)
        openDrawer(a)
        waitForIdle()
        click(R.string.drawer_tab_controls)
        click(R.string.drawer_layout_editor)
        waitForIdle()
        // h is the overlay root's height, the unit of the pad's control coordinates.
        val h = onRoot().fetchSemanticsNode().size.height.toFloat()
        val stick = a.pad().controls().first { it.name == "stick" }
        val from = Offset(stick.cx * h, stick.cy * h)
        onRoot().performTouchInput {
            // The drag ends 0.3h right and 0.1h up from the stick's centre, passing through a
            // midpoint.
            down(from); moveTo(from + Offset(0.15f * h, -0.05f * h)); moveTo(from + Offset(0.3f * h, -0.1f * h)); up()
        }
        waitForIdle()

        launch()
        val moved = PadLayout.parse(Native.padLayout()).controls.first { it.name == "stick" }
        // On a 400-pixel root the drag moves 120 pixels right, so cx grows by 0.3, checked to
        // within 0.01.
        assertEquals(stick.cx + 0.3f, moved.cx, 0.01f)
        assertEquals(stick.cy - 0.1f, moved.cy, 0.01f)
    }

    @Test
    fun textPromptAnswerReachesTheEngine() = runComposeUiTest {
        val a = launch()
        a.overlay(this)
        // Opening the menu edit from the engine side is what puts the text prompt on screen.
        Native.menuEditOpen()
        waitForIdle()
        onNode(hasSetTextAction()).performTextReplacement("Link")
        onNodeWithText(app.getString(R.string.common_ok)).performClick()
        // After OK, no text field remains, so the prompt has closed.
        onAllNodes(hasSetTextAction()).assertCountEquals(0)
        assertEquals("Link", JSONObject(Native.textRequest()).getString("text"))
    }

    companion object {
        /** The engine as the game loads it: one copy per Robolectric sandbox (class loader). */
        val engine: String by lazy {
            File.createTempFile("nx-engine-", ".so").apply {
                // The temp copy is removed only when the JVM exits, so it stays valid for every
                // test in the sandbox.
                deleteOnExit()
                writeBytes(File(nativeLibPath()).readBytes())
            }.absolutePath
        }
    }
}
