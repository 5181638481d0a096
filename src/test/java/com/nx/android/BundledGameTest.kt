package com.nx.android

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.nx.android.game.GameActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The bundled game: a port's APK started as this app, its driver ZIP import, and the rules of both. */
@RunWith(RobolectricTestRunner::class)
class BundledGameTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val id = "0100ABCD00010000"
    private val data get() = File(app.filesDir, "bundled-game")

    private fun zip(file: File, vararg entries: Pair<String, ByteArray>): File = file.also {
        ZipOutputStream(it.outputStream()).use { z ->
            entries.forEach { (name, bytes) -> z.putNextEntry(ZipEntry(name)); z.write(bytes); z.closeEntry() }
        }
    }

    /**
     * Installs a port's APK (the pack under assets/zlport-game/, env.txt's paths under the marker) as this
     * app, as Android does for an installed app: package com.zlport.game.t<title id>, sourceDir the APK.
     */
    private fun install(vararg extra: Pair<String, ByteArray>) {
        val p = "assets/zlport-game/"
        val apk = zip(
            File(app.cacheDir, "Demo.apk"),
            "${p}nx2a-data.json" to """{"title_id":"$id","name":"Demo","host":"host/libdmplay.so"}""".toByteArray(),
            "${p}host/libdmplay.so" to File(nativeLibPath()).readBytes(),
            "${p}env.txt" to "DM_PACK=@ZLPORT_PACK@/\nDM_HOST=@ZLPORT_PACK@/host/libdmplay.so\n".toByteArray(),
            *extra,
        )
        val pkg = "com.zlport.game.t" + id.lowercase()
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(app.baseContext, "mPackageInfo"), "mPackageName", pkg)
        app.applicationInfo.sourceDir = apk.path
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = app.applicationInfo
            lastUpdateTime = 1
        })
    }

    /** Runs the main looper until [done] holds, while the app's threads work. */
    private fun until(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        assertTrue(done())
    }

    private fun View.find(text: String): TextView? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    private fun Activity.view(text: String) = window.decorView.find(text)!!

    private fun Activity.texts(): List<String> {
        fun walk(v: View): List<String> = when (v) {
            is TextView -> listOf(v.text.toString())
            is ViewGroup -> (0 until v.childCount).flatMap { walk(v.getChildAt(it)) }
            else -> emptyList()
        }
        return walk(window.decorView)
    }

    /** The launcher start: a fresh MainActivity plays at once, up to GameActivity. */
    private fun start(): MainActivity {
        deviceSetup()
        install()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        until { a.view("Play").isEnabled }
        val game = shadowOf(app).nextStartedActivity
        assertEquals(GameActivity::class.java.name, game.component!!.className)
        assertEquals(data.absolutePath, game.getStringExtra(GameActivity.EXTRA_PACK))
        return a
    }

    @Test
    fun freshStartPreparesThePackAndPlays() {
        val a = start()
        assertTrue(a.texts().containsAll(listOf("Demo", "Play", "Graphics drivers")))
        assertEquals(
            "DM_PACK=${data.absolutePath}/\nDM_HOST=${data.absolutePath}/host/libdmplay.so\n",
            File(data, "env.txt").readText(),
        )
        assertTrue(File(data, "host/libdmplay.so").isFile)
    }

    @Test
    fun driverZipImportsThroughTheListAndAppliesAtNextPlay() {
        val a = start()
        // Graphics drivers → Import driver ZIP → the picker answers with the zip.
        fun import(zip: File) {
            a.view("Graphics drivers").performClick()
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            val pick = generateSequence { shadowOf(a).nextStartedActivityForResult }
                .first { it.intent.action == Intent.ACTION_OPEN_DOCUMENT }
            shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip)))
            until { a.view("Play").isEnabled }
        }
        import(zip(File(app.cacheDir, "notes.zip"), "readme.txt" to "no driver".toByteArray()))
        assertEquals("Could not import this driver ZIP.", ShadowToast.getTextOfLatestToast())

        import(zip(
            File(app.cacheDir, "turnip.zip"),
            "meta.json" to """{"name":"Test Turnip","driverVersion":"v1","libraryName":"libvk_test.so"}""".toByteArray(),
            "libvk_test.so" to ByteArray(8),
        ))
        assertEquals("Imported Test Turnip.", ShadowToast.getTextOfLatestToast())
        // The list comes back with the new driver; choosing it applies at the next Play.
        val list = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(listOf("System Default", "Test Turnip · v1"), list.items.map { it.toString() })
        list.clickOnItem(1)
        a.view("Play").performClick()
        until { a.view("Play").isEnabled }
        val lib = File(app.filesDir, "drivers/Test_Turnip/libvk_test.so")
        assertTrue(File(data, "env.txt").readText().contains("DM_VK_DRIVER=${lib.absolutePath}\n"))
    }

    @Test
    fun rules() {
        // An APK entry that leads outside the game folder stops the extraction.
        deviceSetup()
        install("assets/zlport-game/../../escaped.txt" to ByteArray(1))
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        BundledGame.open(a, true)
        until { a.view("Play").isEnabled }
        assertTrue(a.texts().contains("Could not prepare game data: Invalid game file path"))
        assertFalse(File(app.filesDir.parentFile, "escaped.txt").exists() || data.exists())

        // A stored driver whose library is gone passes null: env.txt loses DM_VK_DRIVER.
        val slot = File(app.filesDir, "slot").apply { mkdirs() }
        File(slot, "env.txt").writeText("DM_LANG=en\nDM_VK_DRIVER=/gone/libvk.so\n")
        val dir = File(app.filesDir, "drivers/Gone").apply { mkdirs() }
        File(dir, "meta.json").writeText("""{"name":"Gone","libraryName":"libvk.so"}""")
        app.getSharedPreferences("terminator_graphics", 0).edit().putString("selected_driver", "Gone").commit()
        TerminatorMenu.applyDriver(a, slot)
        assertEquals("DM_LANG=en\n", File(slot, "env.txt").readText())
    }
}
