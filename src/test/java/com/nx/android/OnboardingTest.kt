package com.nx.android

import android.app.AppOpsManager
import android.os.Environment
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.nx.android.data.Env
import com.nx.android.domain.EnvCheck
import com.nx.android.domain.ObStep
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/** The first-run wizard and the environment check, on the stand-in guest built into the assets. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val container get() = (app as NxApp).container
    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)

    /** The data partition's free space, in GB (Robolectric's StatFs knows none until told). */
    private fun freeSpace(gb: Int) = ShadowStatFs.registerStats(Environment.getDataDirectory(), gb * 262144 + 10, gb * 262144, gb * 262144)

    private fun ComposeUiTest.waitFor(text: String, substring: Boolean = false) {
        waitUntil(timeoutMillis = 60_000) {
            shadowOf(Looper.getMainLooper()).idle()
            onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
        }
    }

    private fun ComposeUiTest.click(text: String) = onNodeWithText(text).performClick()

    /** Picks [file] in the app's file picker, which opens at its folder. */
    private fun ComposeUiTest.pickKeys(file: File) {
        click(s(R.string.onb_choose_prod_keys))
        click(file.name)
        click(s(R.string.picker_pick_file))
    }

    @Test
    fun wizardFromFirstStartToDoneResumingAtTheStepLeftWithLater() {
        val sdcard = deviceSetup(storage = false)
        freeSpace(0)
        val keys = File(sdcard, "switch/title.keys").apply {
            parentFile!!.mkdirs(); writeText("master_key_00 = 0123abcd\r\nheader_key = ff00ee\n")
        }
        val notKeys = File(keys.parentFile, "notes.txt").apply { writeText("hello\n") }
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        runComposeUiTest {
            setContent { first.get().composeView().Content() }
            // WELCOME: no storage access, no space.
            onNodeWithText(s(R.string.onb_step_of, 1, 4)).assertExists()
            onNodeWithText(s(R.string.onb_space_short)).assertExists()
            onNodeWithText(s(R.string.common_continue)).assertIsNotEnabled()
            click(s(R.string.onb_grant_access))
            assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(first.get()).nextStartedActivity.action)
            // Granted on the system page; back in the app, the step sees it and the space.
            shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
                AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
            freeSpace(2)
            first.pause().resume()
            waitFor(s(R.string.onb_storage_granted))
            onNodeWithText(s(R.string.onb_free_space, 2)).assertExists()
            onNodeWithText(s(R.string.common_continue)).assertIsEnabled().performClick()
            // ENV: prepared once, its steps on a thread, then ready with the check's line.
            onNodeWithText(s(R.string.common_continue)).assertIsNotEnabled()
            click(s(R.string.onb_prepare_env))
            waitFor(s(R.string.onb_env_ready))
            onNodeWithText("guest ok 3.13.0 storage", substring = true).assertExists()
            click(s(R.string.common_continue))
            // KEYS: later leaves the wizard.
            onNodeWithText(s(R.string.onb_step_of, 3, 4)).assertExists()
            click(s(R.string.onb_later))
            onNodeWithText(s(R.string.app_tab_library)).assertExists()
        }
        assertFalse(container.onboarding.active)

        // A next start resumes at KEYS.
        val second = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(ObStep.KEYS, container.onboarding.step)
        // That start refreshes the unpacked tools on a thread, in place: the unpack stored the stamp.
        val stamp = File(app.filesDir, ".nx2a-build")
        runComposeUiTest {
            setContent { second.get().composeView().Content() }
            waitUntil(timeoutMillis = 30_000) { stamp.exists() }
            pickKeys(notKeys)
            waitFor("line 1 is not", substring = true)
            onNodeWithText(s(R.string.common_continue)).assertIsNotEnabled()
            pickKeys(keys)
            waitFor("2 keys")
            assertEquals(keys.path, container.prefs.keys)
            click(s(R.string.common_continue))
            // DONE: all ready; the library opens and the wizard is finished.
            onNodeWithText(s(R.string.onb_all_ready)).assertExists()
            click(s(R.string.onb_enter_library))
            onNodeWithText(s(R.string.onb_all_ready)).assertDoesNotExist()
        }
        assertTrue(container.prefs.bool("ob.completed"))
        // The env chip reads ready once env and keys are.
        container.envCheck.refresh()
        assertEquals(EnvCheck.Chip.READY, container.envCheck.chip)
    }

    @Test
    fun skippedKeysAreNamedOnDoneAndCanBeChosenAgain() {
        deviceSetup()
        freeSpace(2)
        container.env.unpack {}
        container.prefs.put("ob.step", ObStep.KEYS.name)
        container.prefs.put("ob.later", true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        runComposeUiTest {
            setContent { activity.get().composeView().Content() }
            click(s(R.string.onb_skip_keys))
            click(s(R.string.common_continue))
            onNodeWithText(s(R.string.onb_skipped_steps)).assertExists()
            onNodeWithText(s(R.string.onb_prod_keys)).assertExists()
            click(s(R.string.common_back))
            click(s(R.string.onb_choose_file))
            onNodeWithText(s(R.string.picker_pick_file)).assertExists()
        }
        assertFalse(container.onboarding.keysSkipped)
    }

    @Test
    fun envDialogPreparesTheEnvironmentAndItsRecheckListsTheDoctorsRows() {
        deviceSetup()
        container.prefs.put("ob.completed", true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        runComposeUiTest {
            setContent { activity.get().composeView().Content() }
            click(s(R.string.env_chip_not_ready))
            onNodeWithText(s(R.string.env_check_recheck)).assertIsNotEnabled()
            click(s(R.string.onb_prepare_env))
            waitFor(s(R.string.env_ready))
            onNodeWithText(s(R.string.env_check_recheck)).assertIsEnabled().performClick()
            waitFor("Python modules")
            onNodeWithText("Disk space").assertExists()
            onNodeWithText("GB free", substring = true).assertExists()
            // The keys and adb rows are not among the doctor's rows here.
            onNodeWithText("not installed").assertDoesNotExist()
        }
    }

    @Test
    fun unpackRemovesAHalfWrittenRootfsButKeepsACompleteOne() {
        val env = Env(app)
        // usr/bin is a file: the tree fails half-way, after the loader was written.
        File(env.rootfs, "usr").mkdirs()
        File(env.rootfs, "usr/bin").writeText("")
        val steps = mutableListOf<String>()
        assertTrue(runCatching { env.unpack { steps += it } }.isFailure)
        assertEquals(listOf("the Linux environment"), steps)
        assertFalse(env.rootfs.exists())
        // The tree completes, then the tool can't be copied: the tree stays.
        env.tool.writeText("")
        assertTrue(runCatching { env.unpack {} }.isFailure)
        assertTrue(env.loader.canExecute() && env.python.canExecute())
        // Once the way is clear, the unpack ends with a passing check.
        env.tool.delete()
        env.unpack {}
        assertTrue(env.ready)
        assertTrue(env.lastCheck.startsWith("guest ok 3.13.0 storage"))
        // The next start's refresh wipes none of the tool tree that the unpack wrote.
        val extra = File(env.tool, "extra").apply { writeText("") }
        Env(app).refreshTools()
        assertTrue(extra.exists())
        // A later unpack that fails keeps the complete tree from before.
        File(env.tool, "tools").deleteRecursively()
        File(env.tool, "tools").writeText("")
        assertTrue(runCatching { env.unpack {} }.isFailure)
        assertTrue(env.python.canExecute())
    }
}
