/*
 * Checks the Settings rules that need no server: UpdateVersion parsing and comparing release tags,
 * UpdateFeed reading release notes from an Atom-like feed, Drivers parsing, unpacking, installing
 * and removing driver packs under the app's files, and LosslessDll checks and copies. zipOf and
 * metaJson build driver packs in memory. They sit at file level because SettingsTest imports them
 * too.
 */
package com.nx.android.domain

import com.nx.android.data.DriverMeta
import com.nx.android.data.Drivers
import com.nx.android.data.LosslessDll
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A zip holding [entries] (name to text). */
fun zipOf(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { out ->
    ZipOutputStream(out).use { z -> entries.forEach { (n, t) -> z.putNextEntry(ZipEntry(n)); z.write(t.toByteArray()); z.closeEntry() } }
}.toByteArray()

/**
 * Only the name and the library name vary; driverVersion and vendor are fixed.
 */
fun metaJson(name: String, library: String = "libvulkan_freedreno.so") =
    """{"name":"$name","driverVersion":"1","vendor":"Mesa","libraryName":"$library"}"""

/** Rules of the update check, the driver packs and the frame generation DLL. */
@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun versionsAndTags() {
        // parse trims, drops a leading v and reads -beta3 as BETA 3. A missing patch is 0, and
        // v0.9-android.2 is read as 0.9.0 alpha 1. An unknown stage word or a non-version gives
        // null.
        assertEquals(ForkVersion(1, 4, 2, Stage.BETA, 3), UpdateVersion.parse(" v1.4.2-beta3 "))
        assertEquals(ForkVersion(1, 4, 2), UpdateVersion.parse("1.4.2"))
        assertEquals(ForkVersion(0, 9, 0, Stage.ALPHA, 1), UpdateVersion.parse("v0.9-android.2"))
        assertNull(UpdateVersion.parse("1.4.2-gamma1"))
        assertNull(UpdateVersion.parse("latest"))
        // isNewer orders alpha before beta before rc before final within one version, and
        // otherwise compares the numbers. Equal tags are not newer, and an unparseable tag is not
        // newer.
        assertTrue(UpdateVersion.isNewer("v0.3.0-beta1", "0.3.0-alpha05"))
        assertTrue(UpdateVersion.isNewer("0.3.0", "0.3.0-rc9"))
        assertTrue(UpdateVersion.isNewer("v0.9-android", "0.3.0"))
        assertFalse(UpdateVersion.isNewer("0.3.0-alpha05", "0.3.0-alpha05"))
        assertFalse(UpdateVersion.isNewer("v0.2-android.7", "0.3.0-alpha01"))
        assertFalse(UpdateVersion.isNewer("latest", "0.3.0"))
        // tagFromUrl takes the segment after releases/tag/, ignores a trailing slash and drops one
        // leading v. A /latest link or a bare v gives null.
        assertEquals("1.2.0", UpdateVersion.tagFromUrl("https://h/o/r/releases/tag/v1.2.0/"))
        assertEquals("1.2.0-rc1", UpdateVersion.tagFromUrl("https://h/releases/tag/1.2.0-rc1"))
        assertEquals("0.9-android.2", UpdateVersion.tagFromUrl("https://h/releases/tag/v0.9-android.2"))
        assertNull(UpdateVersion.tagFromUrl("https://h/o/r/releases/latest"))
        assertNull(UpdateVersion.tagFromUrl("https://h/releases/tag/v"))
    }

    @Test
    fun feedNotesAndEntities() {
        // The feed mixes escaped html content, CDATA content, an entry without content and one
        // without a link. The entry without a link is left out, and the missing content becomes
        // empty.
        val feed = """<feed><entry><link href="https://h/releases/tag/v1.2.0"/><content type="html">&lt;p&gt;Fixes &amp;amp; more&lt;/p&gt;</content></entry>
            <entry><link href="/releases/tag/1.1.0"/><content><![CDATA[ <b>old</b> ]]></content></entry>
            <entry><link href="/releases/tag/1.0.0"/></entry><entry><title>no link</title></entry></feed>"""
        // Entry tags keep their leading v. Content is unescaped once, so &amp;amp; stays &amp;,
        // and CDATA is trimmed.
        assertEquals(
            listOf(UpdateFeed.Entry("v1.2.0", "<p>Fixes &amp; more</p>"), UpdateFeed.Entry("1.1.0", "<b>old</b>"), UpdateFeed.Entry("1.0.0", "")),
            UpdateFeed.parse(feed),
        )
        // notes matches a tag with or without a v on either side, and gives null for an unknown
        // tag.
        assertEquals("<p>Fixes &amp; more</p>", UpdateFeed.notes(feed, "1.2.0"))
        assertEquals("<b>old</b>", UpdateFeed.notes(feed, "v1.1.0"))
        assertNull(UpdateFeed.notes(feed, "9.9.9"))
        assertTrue(UpdateFeed.parse("").isEmpty())
        // unescape decodes decimal and hex numeric references and named ones without regard to
        // case (&LT; gives <). Unknown names and numbers out of range are left as written.
        assertEquals("AB<…&bogus;&#99999999999; plain", UpdateFeed.unescape("&#65;&#x42;&LT;&hellip;&bogus;&#99999999999; plain"))
    }

    @Test
    fun driverMetaAndUnpack() {
        // parseMeta trims the name. It rejects non-JSON text, a meta without the other fields, a
        // name starting with '.', and a library name that climbs, holds a backslash or is not a
        // .so.
        assertEquals(DriverMeta("Turnip", "1", "Mesa", "libvulkan_freedreno.so"), Drivers.parseMeta(metaJson(" Turnip ")))
        listOf("not json", """{"name":"T"}""", metaJson(".hidden"), metaJson("T", "../x.so"), metaJson("T", "a\\\\b.so"), metaJson("T", "lib.txt"))
            .forEach { assertNull(it, Drivers.parseMeta(it)) }
        // idOf trims the name and turns each run of spaces and parentheses into a single '_', so '
        // (' becomes one '_' and the closing ')' a trailing one.
        assertEquals("Turnip_v2_test_", Drivers.idOf(" Turnip v2 (test) "))

        // Unpacks into a fresh stage and expects a Drivers.Refused, returning its refusal.
        fun refusal(vararg e: Pair<String, String>) =
            runCatching { Drivers.unpack(zipOf(*e).inputStream(), Files.createTempDirectory("stage").toFile()) }.exceptionOrNull().let { (it as Drivers.Refused).refusal }
        // A library without meta.json is NO_DRIVER, and a meta.json without the named library is
        // NO_LIBRARY.
        assertEquals(Drivers.Refusal.NO_DRIVER, refusal("libvulkan_freedreno.so" to ""))
        assertEquals(Drivers.Refusal.NO_LIBRARY, refusal("meta.json" to metaJson("T")))
        val stage = Files.createTempDirectory("stage").toFile().resolve("in")
        // Entries that climb out land by their leaf name inside the stage.
        val meta = Drivers.unpack(zipOf("../../meta.json" to metaJson("T"), "../../libvulkan_freedreno.so" to "", "../.." to "").inputStream(), stage)
        assertEquals("T", meta.name)
        // Nothing was written beside 'in': it is the only child of its parent, so the '../..'
        // entry added nothing outside.
        assertEquals(setOf("in"), stage.parentFile.list()!!.toSet())
        assertTrue(File(stage, "libvulkan_freedreno.so").isFile)
    }

    @Test
    fun driverInstallAndRemove() {
        val dir = Files.createTempDirectory("picked").toFile()
        val zip = File(dir, "pack.zip").apply { writeBytes(zipOf("meta.json" to metaJson("Turnip T"), "libvulkan_freedreno.so" to "")) }
        // A zip pack installs with the label 'name · driverVersion'. A bare .so installs under its
        // file name without the extension, and any other file is NOT_A_DRIVER.
        assertEquals("Turnip T · 1", Drivers.install(app, zip).getOrThrow().label)
        assertEquals("libfoo", Drivers.install(app, File(dir, "libfoo.so").apply { writeText("") }).getOrThrow().name)
        val refused = Drivers.install(app, File(dir, "notes.txt").apply { writeText("") }).exceptionOrNull()
        assertEquals(Drivers.Refusal.NOT_A_DRIVER, (refused as Drivers.Refused).refusal)

        // ensureShipped installs the shipped baseline, which is listed as shipped and cannot be
        // removed.
        assertTrue(Drivers.ensureShipped(app))
        val shipped = Drivers.list(app).single { it.shipped }
        assertEquals(Drivers.SHIPPED_NAME, shipped.name)
        assertFalse(Drivers.remove(app, shipped.id))
        // A user pack of the same name leaves the baseline in place.
        val same = File(dir, "same.zip").apply { writeBytes(zipOf("meta.json" to metaJson(Drivers.SHIPPED_NAME), "libvulkan_freedreno.so" to "")) }
        // The install is refused as BUILT_IN, and the listed entry of that name stays the shipped
        // one.
        assertEquals(Drivers.Refusal.BUILT_IN, (Drivers.install(app, same).exceptionOrNull() as Drivers.Refused).refusal)
        assertTrue(Drivers.list(app).single { it.name == Drivers.SHIPPED_NAME }.shipped)
        assertTrue(Drivers.remove(app, Drivers.idOf("Turnip T")))
        // After the pack is removed, the list holds libfoo and then the baseline.
        assertEquals(listOf("libfoo", Drivers.SHIPPED_NAME), Drivers.list(app).map { it.name })
    }

    @Test
    fun losslessDll() {
        val dir = Files.createTempDirectory("dll").toFile()
        fun dll(name: String, head: String, size: Int) = File(dir, name).apply { writeBytes(head.toByteArray() + ByteArray(size - head.length)) }
        // looksValid needs an existing file of at least 100 000 bytes that starts with MZ. Null,
        // 99 999 bytes or a wrong head fail.
        assertFalse(LosslessDll.looksValid(null))
        assertFalse(LosslessDll.looksValid(dll("small.dll", "MZ", 99_999)))
        assertFalse(LosslessDll.looksValid(dll("other.dll", "ZM", 100_000)))
        assertTrue(LosslessDll.looksValid(dll("ok.dll", "MZ", 100_000)))

        // ensure gives null until Lossless.dll sits in the app's external files folder. Then it
        // returns the private copy, whose length matches the source's 120 000 bytes.
        assertNull(LosslessDll.ensure(app))
        dll("Lossless.dll", "MZ", 120_000).copyTo(File(app.getExternalFilesDir(null), "Lossless.dll"))
        val copy = LosslessDll.ensure(app)
        assertEquals(LosslessDll.copyInPrivate(app), copy)
        assertEquals(120_000L, copy!!.length())
    }
}
