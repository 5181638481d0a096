/*
 * Exercises Settings against a local ReleaseServer that serves files from a temporary releases
 * folder laid out as tag/file. Each test writes the release files it needs through release, before
 * or after starting the server, and stop shuts the server down after every test. Update checks
 * finish on their own, so they are observed by polling with await. checkNow wraps that polling and
 * returns the state once its phase has left IDLE and CHECKING. The language test runs deviceSetup
 * and stores the onboarding flag before building MainActivity, then drives its content with
 * Compose finders.
 */
package com.nx.android

import android.content.Context
import android.content.res.Configuration
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.nx.android.appstate.UpdateState
import com.nx.android.appstate.UpdateState.Phase
import com.nx.android.data.DriverCatalog
import com.nx.android.data.Drivers
import com.nx.android.domain.metaJson
import com.nx.android.domain.zipOf
import com.nx.android.phone.ReleaseServer
import java.io.File
import java.nio.file.Files
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The Settings tab's language switch, and the driver download and update check against the stand-in release server. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit 4 builds a new instance for each test, so every test gets its own server and its own
     * releases folder.
     */
    private val server = ReleaseServer()
    private val releases = Files.createTempDirectory("releases").toFile()

    @After
    fun stop() = server.stop()

    private fun release(tag: String, file: String, bytes: ByteArray) = File(releases, "$tag/$file").apply { parentFile.mkdirs(); writeBytes(bytes) }

    /**
     * Checks done, then sleeps 20 ms, and fails with 'timed out' once 10 seconds have passed. A
     * condition that is already true returns at once.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
    }

    /** A manual check's outcome. */
    private fun checkNow() = UpdateState(app).apply { checkNow(); await { phase != Phase.IDLE && phase != Phase.CHECKING } }

    @Test
    fun languageSwitchRecomposesTheScreen() {
        deviceSetup()
        // commit writes synchronously, so the completed flag is stored before the activity is
        // built.
        app.getSharedPreferences("nx2a", Context.MODE_PRIVATE).edit().putBoolean("ob.completed", true).commit()
        val view = Robolectric.buildActivity(MainActivity::class.java).setup().get().composeView()
        // A context set to Simplified Chinese resolves the strings expected after the switch,
        // whatever the current app locale is.
        val zh = app.createConfigurationContext(Configuration(app.resources.configuration).apply { setLocale(Locale.SIMPLIFIED_CHINESE) })
        runComposeUiTest {
            setContent { view.Content() }
            onNodeWithText(app.getString(R.string.app_tab_settings)).performClick()
            onNodeWithText(app.getString(R.string.set_section_language)).assertExists()
            // After tapping the zh option, both a section title and the tab label must appear in
            // zh. That shows the whole screen was recomposed, not just the language section.
            onNodeWithText(app.getString(R.string.set_language_zh)).performClick()
            onNodeWithText(zh.getString(R.string.set_section_language)).assertExists()
            onNodeWithText(zh.getString(R.string.app_tab_settings)).assertExists()
        }
    }

    @Test
    fun driverDownloadIsInstalled() {
        server.start(releases)
        // Uses the last catalog release and writes its file under tag v39, with a meta.json naming
        // rel.metaName and an empty library. The download must return that name and leave it as
        // the only installed driver.
        val rel = DriverCatalog.RELEASES.last()
        release("v39", rel.file, zipOf("meta.json" to metaJson(rel.metaName), "libvulkan_freedreno.so" to ""))
        assertEquals(rel.metaName, runBlocking { DriverCatalog.download(app, rel) {} }.getOrThrow().name)
        assertEquals(listOf(rel.metaName), Drivers.list(app).map { it.name })
        // A release the server lacks fails.
        assertTrue(runBlocking { DriverCatalog.download(app, DriverCatalog.RELEASES[1]) {} }.isFailure)
    }

    @Test
    fun updateCheckOutcomes() {
        release("v0.1.0", "notes.html", "old".toByteArray())
        server.start(releases)
        assertEquals(Phase.UP_TO_DATE, checkNow().phase)

        release("v9.9.9", "notes.html", "<p>New &amp; better</p>".toByteArray())
        val newer = checkNow()
        assertEquals(Phase.AVAILABLE, newer.phase)
        assertEquals("9.9.9", newer.latest)
        await { newer.notes.isNotEmpty() }
        assertEquals("<p>New &amp; better</p>", newer.notes)

        // No server: the manual check fails, the quiet one stays silent.
        server.stop()
        // Starting the server and stopping it at once gives a base URL with nothing listening.
        // Setting it as nx.release.base points the later checks at that dead address.
        System.setProperty("nx.release.base", server.start(releases).also { server.stop() })
        assertEquals(Phase.FAILED, checkNow().phase)
        // The quiet check gets a fixed second to run, and its phase must still be IDLE afterwards.
        val quiet = UpdateState(app).apply { checkQuietly() }
        Thread.sleep(1000)
        assertEquals(Phase.IDLE, quiet.phase)
    }
}
