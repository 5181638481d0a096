/*
 * The stand-in phone (a device, not the app): its start. Runs a script of steps against the app:
 *   mvn -q test -Dtest=PhoneRun -Dsurefire.failIfNoSpecifiedTests=false -Dphone.script=<file> [-Dphone.storage=<dir>]
 * The class name keeps it out of surefire's default test patterns, so a plain `mvn test` skips it.
 */
package com.nx.android.phone

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runSkikoComposeUiTest
import androidx.compose.ui.unit.Density
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = PHONE_QUALIFIERS, shadows = [PhoneToast::class])
class PhoneRun {
    @Test
    fun run() {
        val script = File(System.getProperty("phone.script") ?: error("give the script: -Dphone.script=<file>"))
        val storage = File(System.getProperty("phone.storage") ?: "target/phone/storage").absoluteFile
        val failed = runPhone(script.readLines(), storage, File("target/phone"))
        assertTrue("steps that failed: $failed", failed.isEmpty())
    }
}

/** A landscape phone screen, 1280x720 at density 1 (mdpi), the size the Compose host is given too. */
const val PHONE_QUALIFIERS = "w1280dp-h720dp-land-mdpi"

/** Boots a phone over [storage], runs [steps] and returns the steps that failed. */
@OptIn(ExperimentalTestApi::class)
fun runPhone(steps: List<String>, storage: File, out: File, print: (String) -> Unit = ::println): List<String> {
    val failed = ArrayList<String>()
    runSkikoComposeUiTest(size = Size(1280f, 720f), density = Density(1f)) {
        mainClock.autoAdvance = false
        val phone = Phone(this, storage, out, print)
        setContent { phone.Show() }
        try {
            phone.boot()
            phone.step("wait 300")
            for (s in steps) if (!phone.step(s)) failed.add(s)
        } finally {
            phone.shutdown()
        }
    }
    return failed
}
