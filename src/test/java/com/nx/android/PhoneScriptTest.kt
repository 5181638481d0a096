/*
 * Drives the app on a Robolectric phone configuration through a short text script. runPhone takes
 * the commands, a storage folder and an output folder, and returns the steps that failed. It hands
 * each printed line to the callback, which echoes the line and keeps it in printed. The checks
 * then cut that transcript by step header to see which texts each tab showed, and confirm that
 * each shot left a non-empty PNG in the output folder.
 */
package com.nx.android

import com.nx.android.phone.PHONE_QUALIFIERS
import com.nx.android.phone.PhoneToast
import com.nx.android.phone.runPhone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The stand-in phone runs a short script: leave the wizard for later, open Builds, then Settings. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = PHONE_QUALIFIERS, shadows = [PhoneToast::class])
class PhoneScriptTest {
    @Test
    fun leavesTheWizardThenOpensBuildsAndSettings() {
        val app = RuntimeEnvironment.getApplication()
        val out = File("target/phone-test")
        val printed = ArrayList<String>()
        // The commands are built from the same string resources the UI shows, so each tap names a
        // label as it is actually displayed. An empty failure list means every step ran.
        val failed = runPhone(
            listOf(
                "tap " + app.getString(R.string.onb_later),
                "tap " + app.getString(R.string.app_tab_builds),
                "shot builds",
                "tap " + app.getString(R.string.app_tab_settings),
                "shot settings",
            ),
            File(out, "storage"), out,
        ) { println(it); printed.add(it) }
        assertEquals(emptyList<String>(), failed)

        /** The texts printed after the step that starts with [step]. */
        fun screenAfter(step: String): List<String> =
            printed.dropWhile { !it.startsWith("> $step") }.drop(1).takeWhile { !it.startsWith(">") }
                .filter { it.startsWith("  | ") }.map { it.removePrefix("  | ") }

        // screenAfter depends on the transcript shape: a step header starts with '> ' and screen
        // texts start with '  | '. For the Builds tap it keeps the '  | ' lines up to the next '>'
        // line, with that prefix removed.
        assertTrue(screenAfter("tap " + app.getString(R.string.app_tab_builds))
            .contains(app.getString(R.string.builds_game_file)))
        assertTrue(screenAfter("tap " + app.getString(R.string.app_tab_settings))
            .contains(app.getString(R.string.set_language_note)))
        // Each shot command is expected to write its argument plus .png under out, so 'shot
        // builds' gives builds.png.
        assertTrue(File(out, "builds.png").length() > 0 && File(out, "settings.png").length() > 0)
    }
}
