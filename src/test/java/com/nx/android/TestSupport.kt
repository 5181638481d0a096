package com.nx.android

import android.app.Activity
import android.view.ViewGroup
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.platform.ComposeView
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import java.io.File

/** The stub ComposeView that setContent put into the activity's content frame. */
fun Activity.composeView(): ComposeView =
    findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ComposeView

fun outFile(name: String): File {
    val dir = File(System.getProperty("nx.out.dir") ?: "target/screenshots")
    dir.mkdirs()
    return File(dir, name)
}

fun ImageBitmap.savePng(name: String): File {
    val data = Image.makeFromBitmap(asSkiaBitmap()).encodeToData(EncodedImageFormat.PNG)
        ?: error("PNG encoding failed")
    return outFile(name).also { it.writeBytes(data.bytes) }
}

/**
 * System.load for Robolectric: every sandbox is its own class loader, and the JVM binds a native
 * library to one class loader; on "already loaded in another classloader", load a private copy.
 */
fun loadNativeLibrary(path: String) {
    try {
        System.load(path)
    } catch (e: UnsatisfiedLinkError) {
        if (e.message?.contains("already loaded in another classloader") != true) throw e
        val copy = java.nio.file.Files.createTempFile("nx-", "-" + File(path).name).toFile()
        copy.deleteOnExit()
        File(path).copyTo(copy, overwrite = true)
        System.load(copy.absolutePath)
    }
}

fun nativeLibPath(): String =
    File(System.getProperty("nx.native.lib") ?: "target/native/libdmplay.so").absolutePath

/**
 * The device's part that Robolectric leaves out: a fresh external storage folder (Android's
 * isExternalStorageManager reads the first one), and all-files access granted or not as [storage] says.
 */
fun deviceSetup(storage: Boolean = true): File {
    val app = org.robolectric.RuntimeEnvironment.getApplication()
    val sdcard = org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard-${System.nanoTime()}")
    org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath())
    val ops = app.getSystemService(android.app.AppOpsManager::class.java)
    org.robolectric.Shadows.shadowOf(ops).setMode(
        android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, android.os.Process.myUid(), app.packageName,
        if (storage) android.app.AppOpsManager.MODE_ALLOWED else android.app.AppOpsManager.MODE_ERRORED,
    )
    return sdcard
}
