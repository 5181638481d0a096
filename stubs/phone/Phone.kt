/*
 * The stand-in phone (a device, not the app): a launcher, an activity stack, a service host, a
 * notification shade, a settings page for all-files access, a system file picker, a touch screen,
 * a keypad, a battery and a disk, all on Robolectric, driven by script steps.
 */
package com.nx.android.phone

import android.app.Activity
import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.Application
import android.app.Dialog
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.BatteryManager
import android.os.Binder
import android.os.Environment
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asSkiaBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import com.nx.android.game.GameActivity
import com.nx.android.game.Native
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.Surface
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.zip.ZipFile

/**
 * The stand-in phone. [ui] is the one Compose test host of the run; [show] must be its content.
 * Runs on the main thread, as the device's UI thread.
 */
@OptIn(ExperimentalTestApi::class)
class Phone(
    private val ui: SkikoComposeUiTest,
    val storage: File,
    val outDir: File,
    private val print: (String) -> Unit = ::println,
) {
    /** One activity on the stack and the process it lives in. */
    private class Screen(val ctl: ActivityController<out Activity>, val process: String) {
        /**
         * Read through the controller on each use, so it is always the controller's own activity.
         * A Screen is matched by identity (===), both in startActivity and when it is removed from
         * the stack.
         */
        val activity: Activity get() = ctl.get()
    }

    /**
     * Activity stack in order, with the top at the end. Every change to it is followed by
     * showFront, which copies it into onStack.
     */
    private val stack = ArrayList<Screen>()
    /**
     * Running services keyed by class name, in start order. A second start of the same class
     * reuses its entry.
     */
    private val services = LinkedHashMap<String, ServiceController<out Service>>()
    /** The Application object of each live process, by process name. */
    private val processes = LinkedHashMap<String, Application>()
    /**
     * The activity whose composition Show places. It is null while a system page is up or the
     * stack is empty, and then Show places nothing.
     */
    private val front = mutableStateOf<Activity?>(null)
    /** Every activity on the stack: a covered one keeps its composition, not placed, so neither drawn nor reached. */
    private val onStack = mutableStateOf<List<Activity>>(emptyList())
    /** The screen is drawn only when a shot looks at it (software drawing is slow and nothing else sees it). */
    private val drawing = mutableStateOf(false)
    /** A system page in front of the app: the all-files settings page, the file picker or a share sheet. */
    private var systemPage: Intent? = null
    /**
     * The activity that opened the file picker. pick or back sends its result to it and then
     * clears this field.
     */
    private var pickFor: Activity? = null
    /**
     * The package named in the manifest, which never changes. Activity lookups and the launcher
     * query always use it, even after install renames pkg.
     */
    private val manifestPkg = RuntimeEnvironment.getApplication().packageName
    private var pkg = manifestPkg
    /**
     * Activities, services and Application objects are loaded by name through the first
     * application's class loader.
     */
    private val loader: ClassLoader = RuntimeEnvironment.getApplication().javaClass.classLoader!!
    /**
     * Last title and text printed for each notification id. report prints a notification only when
     * it is new or its text changed.
     */
    private val shade = LinkedHashMap<Int, String>()
    /**
     * Index of the next toast to print in the application's shownToasts list. newMainProcess
     * resets it to 0.
     */
    private var toastsSeen = 0
    /**
     * Dialogs already printed by report, so each shown dialog is printed once.
     */
    private val dialogsSeen = HashSet<Dialog>()
    private var server: ReleaseServer? = null
    /**
     * Screen size in pixels. The decor view is laid out at w by h, and shots are this size.
     */
    private val w = 1280
    private val h = 720

    /** The Compose content of the phone's screen: every ComposeView of each activity on the stack; the front one is placed. */
    @Composable
    fun Show() {
        // Each activity on the stack gets one child, keyed by the activity, so its composition
        // stays with it when the stack is reordered. Only the child at front's index in onStack is
        // measured and placed. When front is null, indexOf gives -1, getOrNull gives null, and
        // nothing is placed, so the `placed` matcher finds nothing.
        Layout({
            for (a in onStack.value) key(a) {
                Box(Modifier.fillMaxSize()) { composeViews(a.window.decorView).forEach { it.Content() } }
            }
        }, Modifier.fillMaxSize().drawWithContent { if (drawing.value) drawContent() }) { children, c ->
            val shown = children.getOrNull(onStack.value.indexOf(front.value))?.measure(c)
            // Whatever is shown, the layout takes the full incoming constraints.
            layout(c.maxWidth, c.maxHeight) { shown?.place(0, 0) }
        }
    }

    /** Sets up the device (storage, disk, battery) and starts the app from the launcher. */
    fun boot() {
        // The storage folder must exist before Robolectric is pointed at it and before the links
        // below target it.
        storage.mkdirs()
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        // Robolectric's private list of external directories gets the storage folder added by
        // reflection, so the folder counts among the external dirs the shadow reports.
        @Suppress("UNCHECKED_CAST")
        (ShadowEnvironment::class.java.getDeclaredField("externalDirs").apply { isAccessible = true }
            .get(null) as MutableList<File>).add(storage.absoluteFile)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        mount("/sdcard")
        mount("/storage/emulated/0")
        val app = RuntimeEnvironment.getApplication()
        processes[app.packageName] = app
        // StatFs sizes are registered for the data dirs, the storage folder and the root, so
        // free-space checks on those paths see real numbers.
        for (dir in listOf(Environment.getDataDirectory(), app.filesDir, app.dataDir, storage, File("/"))) disk(dir)
        // The app starts without all-files access. It needs the settings page and the "allow" step
        // to get it.
        setStorageGrant(false)
        // A sticky broadcast is kept, so a later registerReceiver for ACTION_BATTERY_CHANGED gets
        // these values back at once.
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312).putExtra(BatteryManager.EXTRA_VOLTAGE, 4100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING),
        )
        print("[phone] storage ${storage.absolutePath}")
        launch()
    }

    /** /sdcard and /storage/emulated/0 are links to the storage folder, as on a device. */
    private fun mount(path: String) {
        // The link is always made to the storage folder of this run.
        val link = File(path).toPath()
        try {
            // An old link is removed first, so it can be remade to point at this run's folder. A
            // real file or folder at the path is left alone and only reported.
            if (Files.isSymbolicLink(link)) Files.delete(link)
            if (!Files.exists(link)) {
                // Missing parents are created, such as /storage/emulated for the second path.
                link.parent?.let { Files.createDirectories(it) }
                Files.createSymbolicLink(link, storage.absoluteFile.toPath())
            } else print("[phone] $path exists and is not a link; app paths under it are not the storage folder")
        } catch (e: Exception) {
            // A failure, such as no right to write at that spot, is only printed, and boot goes
            // on.
            print("[phone] cannot link $path: ${e.message}")
        }
    }

    /** Tells Robolectric's StatFs this machine's real sizes for [dir]. */
    private fun disk(dir: File) {
        // java.io.File reports 0 for the sizes of a path that doesn't exist, so the walk goes up
        // to the nearest existing ancestor and reads its sizes.
        var d: File? = dir.absoluteFile
        while (d != null && !d.exists()) d = d.parentFile
        // d is null only when no ancestor exists; the root is then measured instead.
        val probe = d ?: File("/")
        val bs = ShadowStatFs.BLOCK_SIZE.toLong()
        // The stats are registered under dir itself, not probe, so a StatFs made for dir's path
        // finds them. Byte sizes are converted to counts of ShadowStatFs.BLOCK_SIZE blocks.
        ShadowStatFs.registerStats(
            dir, (probe.totalSpace / bs).toInt(), (probe.freeSpace / bs).toInt(), (probe.usableSpace / bs).toInt(),
        )
    }

    /**
     * The grant is set for each uid the app might check under; the set drops duplicates. Each uid
     * is mapped to the current pkg and given the MANAGE_EXTERNAL_STORAGE op mode. install calls
     * this again because pkg changes.
     */
    private fun setStorageGrant(on: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        val mode = if (on) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_IGNORED
        for (uid in setOf(app.applicationInfo.uid, Binder.getCallingUid(), Process.myUid())) {
            shadowOf(app.packageManager).setPackagesForUid(uid, pkg)
            shadowOf(app.getSystemService(AppOpsManager::class.java))
                .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, uid, pkg, mode)
        }
    }

    // ---- the launcher and the activity stack ----

    private fun launch() {
        // The launcher query is limited to manifestPkg, the name the manifest's activities are
        // registered under.
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(manifestPkg)
        // The first launcher activity found is started. The run fails with an error if the
        // manifest has none.
        val ri = RuntimeEnvironment.getApplication().packageManager.queryIntentActivities(main, 0).firstOrNull()
            ?: error("no launcher activity in the manifest")
        print("[phone] launch $pkg/${ri.activityInfo.name}")
        // An explicit class name lets startActivity find it in the manifest rather than treating
        // it as a system intent.
        startActivity(main.setClassName(manifestPkg, ri.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * getActivityInfo throws for a class the manifest does not declare; runCatching turns that
     * into null.
     */
    private fun infoOf(cls: String): ActivityInfo? = runCatching {
        RuntimeEnvironment.getApplication().packageManager.getActivityInfo(ComponentName(manifestPkg, cls), 0)
    }.getOrNull()

    private fun startActivity(intent: Intent) {
        val cls = intent.component?.className
        // An intent with no component, or with a class outside this manifest, goes to system and
        // becomes a system page.
        if (cls == null || infoOf(cls) == null) return system(intent)
        val info = infoOf(cls)!!
        val top = stack.lastOrNull()
        // The topmost stack entry of the same class, if any.
        val existing = stack.lastOrNull { it.activity.javaClass.name == cls }
        // Single-top applies if the manifest's launchMode says so or if the intent's flag is set.
        val singleTop = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP ||
            intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0
        when {
            // CLEAR_TOP closes everything above the existing entry. A single-top entry then gets
            // newIntent; otherwise it is closed and made anew. Example: with A,B,C and B started
            // with CLEAR_TOP and no single-top, C and B are closed and a new B is created, giving
            // A,B'.
            existing != null && intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0 -> {
                while (stack.last() !== existing) close(stack.last())
                if (singleTop) existing.ctl.newIntent(intent) else { close(existing); create(cls, info, intent) }
            }
            // REORDER_TO_FRONT moves the existing entry to the top, pausing the old top, and
            // delivers the intent without creating anything.
            existing != null && intent.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0 -> {
                if (existing !== top) {
                    top?.ctl?.pause()
                    stack.remove(existing); stack.add(existing)
                    existing.ctl.resume()
                }
                existing.ctl.newIntent(intent)
            }
            // A single-top activity already on top only gets newIntent. Every other case creates a
            // new instance.
            top != null && top.activity.javaClass.name == cls && singleTop -> top.ctl.newIntent(intent)
            else -> create(cls, info, intent)
        }
        // Shown in every case, so front, onStack and the layout follow the new top.
        showFront()
    }

    @Suppress("UNCHECKED_CAST")
    private fun create(cls: String, info: ActivityInfo, intent: Intent) {
        // The manifest's process names follow the installed package's name.
        val process = (info.processName ?: manifestPkg).replaceFirst(manifestPkg, pkg)
        // The old top is paused before the new activity is set up.
        stack.lastOrNull()?.ctl?.pause()
        // A process name with no live Application gets a new one; this is a process start.
        val app = processes.getOrPut(process) { newApplication() }
        // setup() takes the activity through create, start, resume and visible while
        // RuntimeEnvironment.application is the process's Application.
        val ctl = inApp(app) {
            Robolectric.buildActivity(Class.forName(cls, true, loader) as Class<Activity>, intent).setup()
        }
        stack.add(Screen(ctl, process))
        print("[phone] activity ${cls.substringAfterLast('.')} started" + if (process != pkg) " in process $process" else "")
        publishProcesses()
    }

    /**
     * The swap is undone in finally, so a throw inside block still restores the main Application.
     */
    private fun <T> inApp(app: Application, block: () -> T): T {
        val main = RuntimeEnvironment.application
        RuntimeEnvironment.application = app
        try { return block() } finally { RuntimeEnvironment.application = main }
    }

    /** A new Application object of the app's class, attached like the first one (a process start). */
    private fun newApplication(): Application {
        val first = RuntimeEnvironment.getApplication()
        // The manifest's application class is used, falling back to the first Application's own
        // class.
        val app = Class.forName(first.applicationInfo.className ?: first.javaClass.name, true, loader)
            .getDeclaredConstructor().newInstance() as Application
        // The new object is attached to the first Application's base context, so both share the
        // same package context and data dirs.
        Shadow.extract<ShadowApplication>(app).callAttach(first.baseContext)
        return app
    }

    /**
     * Each lifecycle call is wrapped in runCatching, so an activity that already finished or
     * throws in its callbacks is still taken off the stack.
     */
    private fun close(s: Screen) {
        val a = s.activity
        runCatching { if (!a.isFinishing) a.finish() }
        runCatching { s.ctl.pause().stop().destroy() }
        stack.remove(s)
        print("[phone] activity ${a.javaClass.simpleName} closed")
    }

    /**
     * front is null while a system page is up, so no activity's composition is placed or reachable
     * then. The top is laid out only when it is visible and not finishing.
     */
    private fun showFront() {
        front.value = if (systemPage != null) null else stack.lastOrNull()?.activity
        onStack.value = stack.map { it.activity }
        stack.lastOrNull()?.let { if (systemPage == null && !it.activity.isFinishing) layout(it.activity) }
    }

    /**
     * Measure and layout run only when the decor view is not already w by h.
     */
    private fun layout(a: Activity) {
        val d = a.window.decorView
        if (d.width != w || d.height != h) {
            d.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
            d.layout(0, 0, w, h)
        }
    }

    /** Intents for other apps and system pages. */
    private fun system(intent: Intent) {
        // Each branch only prints what the page is. The page stays until back, allow, pick or a
        // notification tap closes it.
        when (intent.action) {
            Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION -> {
                print("[phone] settings page: all files access for $pkg (step: allow storage, or back)")
            }
            Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_GET_CONTENT -> {
                // The top activity is recorded to receive the picker's result.
                pickFor = stack.lastOrNull()?.activity
                print("[phone] file picker (${intent.type ?: "*/*"}) (step: pick <path>, or back)")
            }
            else -> {
                // The wrapped intent, such as one inside a chooser, is printed with its text cut
                // to 200 characters, or with its data if it has no text.
                val inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                print("[phone] opens ${intent.action} ${intent.dataString ?: ""}" +
                    (inner?.let { " ${it.action} ${it.getStringExtra(Intent.EXTRA_TEXT)?.take(200) ?: it.dataString ?: ""}" } ?: ""))
            }
        }
        // The app's top is paused while the page covers it; closeSystemPage resumes it.
        stack.lastOrNull()?.ctl?.pause()
        systemPage = intent
        showFront()
    }

    /**
     * Clearing systemPage first lets showFront place the top activity again.
     */
    private fun closeSystemPage() {
        systemPage = null
        stack.lastOrNull()?.ctl?.resume()
        showFront()
    }

    /**
     * Every process is listed with the same pid, the JVM's own, and with pkg as its package.
     */
    private fun publishProcesses() {
        val am = RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java)
        shadowOf(am).setProcesses(processes.keys.map { name ->
            ActivityManager.RunningAppProcessInfo(name, Process.myPid(), arrayOf(pkg))
        })
    }

    // ---- following what the app does ----

    /** Runs the app's main looper and composition, and follows what it started, until calm. */
    private fun settle() {
        // At most 50 rounds of 32 ms (1.6 s of app time). Settling stops at the first round in
        // which follow found nothing to do.
        repeat(50) {
            advance(32)
            if (!follow()) return
        }
    }

    /**
     * Moves the app's clock on by [ms]: SystemClock with the main looper's tasks that fall due, and the
     * Compose frame clock by the same amount, a frame at a time so that each sees what the other did.
     */
    private fun advance(ms: Long) {
        // Time moves in slices of at most 16 ms. Example: 50 ms runs as 16, 16, 16 and 2; in each
        // slice the looper runs first, then the frame clock.
        var left = ms
        while (left > 0) {
            val step = minOf(left, 16L)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            // ignoreFrameDuration keeps the clock to the exact slice instead of rounding it up to
            // whole frames, so both clocks move by the same amount.
            ui.mainClock.advanceTimeBy(step, ignoreFrameDuration = true)
            left -= step
        }
        ui.waitForIdle()
    }

    /**
     * Returns true when anything was started, stopped or closed, which tells settle to run another
     * round.
     */
    private fun follow(): Boolean {
        var moved = false
        val sa = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            // Each call takes the next queued activity start off the list, so the loop drains
            // every start the app made.
            val i = sa.nextStartedActivity ?: break
            startActivity(i); moved = true
        }
        while (true) {
            val i = sa.nextStartedService ?: break
            startService(i); moved = true
        }
        // The entries are copied because the map is changed inside the loop. isStoppedBySelf marks
        // a service that called stopSelf.
        for ((name, s) in services.entries.toList()) if (shadowOf(s.get()).isStoppedBySelf) {
            s.destroy(); services.remove(name); moved = true
            print("[phone] service ${name.substringAfterLast('.')} stopped")
        }
        // Activities that called finish are closed. If the one closed was on top and no system
        // page is up, the new top is resumed.
        for (s in stack.toList()) if (s.activity.isFinishing && !s.activity.isDestroyed) {
            val wasTop = s === stack.last()
            close(s); moved = true
            if (wasTop && systemPage == null) stack.lastOrNull()?.ctl?.resume()
            showFront()
        }
        // Every process reports the same pid, so a kill cannot name which one ended. The last
        // non-main process ends; if there is none, the whole app ends. Example: with pkg and pkg:w
        // live, a first kill ends pkg:w and a second ends everything.
        if (ShadowProcess.wasKilled(Process.myPid())) {
            ShadowProcess.clearKilledProcesses()
            val other = processes.keys.lastOrNull { it != pkg }
            if (other != null) endProcess(other) else endAll()
            moved = true
        }
        return moved
    }

    @Suppress("UNCHECKED_CAST")
    private fun startService(intent: Intent) {
        // An intent without a component is ignored.
        val cls = intent.component?.className ?: return
        val live = services[cls]
        // A running service gets onStartCommand again with the new intent. Its startId is one more
        // than the number of live services, such as 2 when only it is running.
        if (live != null) { live.withIntent(intent).startCommand(0, services.size + 1); return }
        // A new service is created, then given onStartCommand with startId 1.
        val ctl = Robolectric.buildService(Class.forName(cls, true, loader) as Class<Service>, intent).create()
        services[cls] = ctl
        print("[phone] service ${cls.substringAfterLast('.')} started")
        ctl.startCommand(0, 1)
    }

    /** The process [name] ends: its activities go, without their callbacks running further. */
    private fun endProcess(name: String) {
        // Only that process's screens are closed. Its Application entry is then removed, so the
        // next activity in that process gets a new one.
        for (s in stack.filter { it.process == name }) close(s)
        processes.remove(name)
        // The one JVM keeps static state: the game's host flag goes with the process, as on a device.
        GameActivity.hostRunning = false
        print("[phone] process $name ended")
        publishProcesses()
        // The screen now on top is resumed unless a system page covers it.
        if (systemPage == null) stack.lastOrNull()?.ctl?.resume()
        showFront()
    }

    /** Every process of the app ends: activities, services and the programs it started. */
    private fun endAll() {
        // front and onStack are cleared first, so Show composes no activity while the activities
        // are being destroyed.
        front.value = null
        onStack.value = emptyList()
        systemPage = null
        // Screens close from the top down.
        for (s in stack.reversed()) close(s)
        for ((_, s) in services) runCatching { s.destroy() }
        services.clear()
        // Every descendant process of this JVM is killed, including the programs the app started.
        ProcessHandle.current().descendants().forEach { it.destroyForcibly() }
        // Tasks the destroy callbacks posted run now, before the processes are dropped.
        shadowOf(Looper.getMainLooper()).idle()
        processes.clear()
        GameActivity.hostRunning = false
        publishProcesses()
        print("[phone] app processes ended")
    }

    /** The app starts again in a new process: a new Application object, the data kept. */
    private fun newMainProcess() {
        // The new Application becomes RuntimeEnvironment's, and the package info and the activity
        // thread are repointed to it by reflection. Code reaching the Application by those routes
        // then gets the new object.
        val app = newApplication()
        RuntimeEnvironment.application = app
        val base = app.baseContext
        val loadedApk = field(base, "mPackageInfo")
        loadedApk?.let { setField(it, "mApplication", app) }
        RuntimeEnvironment.getActivityThread()?.let { setField(it, "mInitialApplication", app) }
        processes[pkg] = app
        // The new Application's toast list is counted from its start.
        toastsSeen = 0
        publishProcesses()
    }

    /**
     * Searches the class and its superclasses for a declared field. Returns null both when none is
     * found and when the field holds null.
     */
    private fun field(o: Any, name: String): Any? {
        var c: Class<*>? = o.javaClass
        while (c != null) {
            c.declaredFields.firstOrNull { it.name == name }?.let { it.isAccessible = true; return it.get(o) }
            c = c.superclass
        }
        return null
    }

    /**
     * Does nothing when no class in the chain declares the field.
     */
    private fun setField(o: Any, name: String, v: Any?) {
        var c: Class<*>? = o.javaClass
        while (c != null) {
            c.declaredFields.firstOrNull { it.name == name }?.let { it.isAccessible = true; it.set(o, v); return }
            c = c.superclass
        }
    }

    // ---- steps ----

    /** Runs one script line; returns false when the step failed. */
    fun step(line: String): Boolean {
        // Blank lines and # lines succeed without settling or reporting.
        val t = line.trim()
        if (t.isEmpty() || t.startsWith("#")) return true
        print("> $t")
        // The command is the first word and the rest is the argument. For "wait" with no number,
        // "".toLong() throws, and the step fails.
        val cmd = t.substringBefore(' ')
        val arg = t.substringAfter(' ', "").trim()
        val ok = try {
            // drag takes x1 y1 x2 y2 and makes 11 evenly spaced points. Example: "drag 0 0 100 50"
            // gives (0,0), (10,5) and so on up to (100,50). Too few numbers throw and fail the
            // step.
            when (cmd) {
                "tap" -> tap(arg)
                "type" -> type(arg)
                "back" -> back()
                "wait" -> { pass(arg.toLong()); true }
                "shot" -> { shot(arg); true }
                "restart" -> { endAll(); newMainProcess(); launch(); true }
                "allow" -> allowStorage()
                "pick" -> pick(arg)
                "serve" -> serve(arg)
                "install" -> install(arg)
                "touch" -> arg.split(Regex("\\s+")).map { it.toFloat() }.let { touch(listOf(it[0] to it[1])) }
                "drag" -> arg.split(Regex("\\s+")).map { it.toFloat() }.let { p ->
                    touch((0..10).map { k -> p[0] + (p[2] - p[0]) * k / 10 to p[1] + (p[3] - p[1]) * k / 10 })
                }
                "key" -> key(arg)
                "ask" -> if (arg == "text") askText() else { print("[phone] unknown step: $t"); false }
                else -> { print("[phone] unknown step: $cmd"); false }
            }
        } catch (e: Throwable) {
            // Any Throwable, including errors from the app's own code, fails only this step.
            print("[phone] step failed: $e")
            false
        }
        // Settle and report run after every step, even a failed one.
        settle()
        report()
        return ok
    }

    /**
     * Lets [ms] of real time pass: the app's threads run, and the app's clock moves with real time as it
     * passes, by [ms] in all.
     */
    fun pass(ms: Long) {
        // The app's clock follows the wall clock, capped at ms. Example: for 100, if 37 ms of real
        // time have passed, the app advances by 37. If no whole millisecond has passed, it sleeps
        // up to 10 ms. The total moved is always exactly ms.
        val start = System.nanoTime()
        var moved = 0L
        while (moved < ms) {
            val due = minOf(ms, (System.nanoTime() - start) / 1_000_000)
            if (due == moved) { Thread.sleep(minOf(10L, ms - moved)); continue }
            advance(due - moved)
            moved = due
            // Starts and stops are followed along the way; settle runs only once the step ends.
            follow()
        }
    }

    private fun tap(text: String): Boolean {
        // The top Android dialog is searched first. When it doesn't show the text, the search goes
        // on to the screen below.
        androidDialogs().lastOrNull()?.let { d -> findView(d.window!!.decorView, text)?.let { click(it, text); return true } }
        if (systemPage == null && front.value != null) {
            // The topmost (last drawn) element showing the text is the one a finger reaches.
            for (nodes in listOf(ui.onAllNodes(hasText(text) and placed), ui.onAllNodes(hasText(text, substring = true) and placed),
                    ui.onAllNodes(hasContentDescription(text) and placed))) {
                // Exact text, then substring, then content description. The first matcher with any
                // placed match wins, and its last match is taken as the topmost.
                val n = nodes.fetchSemanticsNodes().size
                if (n > 0) {
                    // An element scrolled out of view is reached as a finger would after scrolling: by its click.
                    val node = nodes[n - 1]
                    val config = node.fetchSemanticsNode().config
                    // A disabled match is only reported, yet the step still counts as done.
                    if (SemanticsProperties.Disabled in config) print("[phone] \"$text\" is disabled")
                    else if (SemanticsActions.OnClick in config) node.performSemanticsAction(SemanticsActions.OnClick)
                    else node.performClick()
                    return true
                }
            }
            // Plain views of the top activity are searched only when Compose had no match and no
            // system page is up.
            stack.lastOrNull()?.let { s -> findView(s.activity.window.decorView, text)?.let { click(it, text); return true } }
        }
        val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // Notifications are searched even while a system page is up. The first whose title or text
        // contains the text closes the page and sends its contentIntent, whose started activity
        // settle then picks up.
        nm.activeNotifications.firstOrNull { n ->
            listOf(notifTitle(n.notification), notifText(n.notification)).any { it.contains(text) }
        }?.let { n ->
            print("[phone] notification tapped")
            if (systemPage != null) closeSystemPage()
            n.notification.contentIntent?.send()
            return true
        }
        print("[phone] nothing on screen shows \"$text\"")
        return false
    }

    private fun click(v: View, text: String) {
        // Inside an AdapterView, the row is clicked through performItemClick at its position, so
        // the adapter view's item listener runs.
        val p = v.parent
        var c: View? = v
        // Otherwise the nearest clickable ancestor takes the click, since a label inside a
        // clickable row is often not clickable itself. If none is clickable, the view itself is
        // clicked.
        if (p !is AdapterView<*>) while (c != null && !c.isClickable) c = c.parent as? View
        val target = c ?: v
        when {
            !target.isEnabled -> print("[phone] \"$text\" is disabled")
            p is AdapterView<*> -> p.getPositionForView(v).let { pos -> p.performItemClick(v, pos, p.getItemIdAtPosition(pos)) }
            else -> target.performClick()
        }
    }

    private fun findView(root: View, text: String): View? {
        val all = ArrayList<TextView>()
        collect(root) { if (it is TextView) all.add(it) }
        // An exact match is preferred over a substring match. Within each, views come in
        // depth-first order, with visible views only.
        return all.firstOrNull { it.text?.toString() == text } ?: all.firstOrNull { it.text?.toString()?.contains(text) == true }
    }

    private fun collect(v: View, f: (View) -> Unit) {
        // An invisible or gone view hides its whole subtree, and the walk visits parents before
        // children.
        if (v.visibility != View.VISIBLE) return
        f(v)
        if (v is ViewGroup) for (k in 0 until v.childCount) collect(v.getChildAt(k), f)
    }

    /**
     * Order: the focused EditText of the front activity, where the text is appended at the end;
     * the focused placed Compose node; then the only placed text field. With no focus and zero or
     * several fields, the step fails.
     */
    private fun type(text: String): Boolean {
        val a = inFront()
        (a?.currentFocus as? EditText)?.let { it.append(text); return true }
        val nodes = ui.onAllNodes(isFocused() and placed)
        if (nodes.fetchSemanticsNodes().isNotEmpty()) { nodes[0].performTextInput(text); return true }
        // The only field on the screen takes the text, tapped first as a finger would.
        val fields = ui.onAllNodes(hasSetTextAction() and placed)
        if (fields.fetchSemanticsNodes().size == 1) { fields[0].performClick().performTextInput(text); return true }
        print("[phone] no field has the focus")
        return false
    }

    /**
     * Order: the system page, the top Android dialog, a Compose dialog or popup, and then the top
     * activity. Every branch counts as done.
     */
    private fun back(): Boolean {
        when {
            systemPage != null -> {
                // Only a picker has pickFor set, so it gets RESULT_CANCELED; the settings page
                // just closes.
                pickFor?.let { shadowOf(it).receiveResult(systemPage, Activity.RESULT_CANCELED, null) }
                pickFor = null
                closeSystemPage()
            }
            androidDialogs().isNotEmpty() -> androidDialogs().last().let {
                it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
                it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
            }
            ui.onAllNodes(isRoot()).fetchSemanticsNodes().size > 1 ->
                // A Compose dialog or popup is up: it takes Back (the desktop host knows it as Escape).
                ui.onAllNodes(isRoot()).let { r -> r[r.fetchSemanticsNodes().size - 1].performKeyInput { pressKey(Key.Escape) } }
            stack.isNotEmpty() -> {
                val a = stack.last().activity
                // The non-short-circuit `or` always sends both events. If either one goes
                // unhandled, onBackPressed runs.
                if (!a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)) or
                    !a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
                ) @Suppress("DEPRECATION") a.onBackPressed()
            }
            else -> print("[phone] home screen")
        }
        return true
    }

    private fun key(name: String): Boolean {
        // Example: "enter" gives KEYCODE_ENTER. An unknown name gives KEYCODE_UNKNOWN, which is
        // still sent.
        val code = KeyEvent.keyCodeFromString("KEYCODE_" + name.uppercase())
        val a = inFront() ?: return false
        val t = SystemClock.uptimeMillis()
        a.dispatchKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, code, 0))
        a.dispatchKeyEvent(KeyEvent(t, t + 50, KeyEvent.ACTION_UP, code, 0))
        return true
    }

    /**
     * One finger along [points], as the touch screen reports it: to the Compose layer on top, and to
     * the activity's window (plain views, then the activity), which a desktop Compose host cannot
     * tell apart from what Compose used.
     */
    private fun touch(points: List<Pair<Float, Float>>): Boolean {
        // Fails only when no activity is in front. With Compose content, the topmost Compose root
        // gets the whole stroke first, then the window gets it again as MotionEvents.
        val a = inFront() ?: return false
        if (composeViews(a.window.decorView).isNotEmpty()) {
            val roots = ui.onAllNodes(isRoot())
            roots[roots.fetchSemanticsNodes().size - 1].performTouchInput {
                down(Offset(points[0].first, points[0].second))
                for ((x, y) in points.drop(1)) moveTo(Offset(x, y))
                up()
            }
        }
        val t0 = SystemClock.uptimeMillis()
        // Events are 16 ms apart. Example: for 11 points, DOWN is at t0, MOVEs run from t0+16 to
        // t0+160, and UP is at t0+176 on the last point.
        val last = points.size
        points.forEachIndexed { k, (x, y) ->
            val action = if (k == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
            a.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + k * 16L, action, x, y, 0))
        }
        a.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + last * 16L, MotionEvent.ACTION_UP, points.last().first, points.last().second, 0))
        return true
    }

    /** The activity that gets touches, keys and typing: none while a system page is in front. */
    private fun inFront(): Activity? = if (systemPage == null) stack.lastOrNull()?.activity else null

    /** The stand-in engine asks for text as a game does: its own menuEditOpen, on a thread of the game's process. */
    private fun askText(): Boolean {
        // Fails unless some GameActivity is on the stack.
        if (stack.none { it.activity is GameActivity }) { print("[phone] no game is running"); return false }
        // join holds the step until the call returns.
        Thread { Native.menuEditOpen() }.apply { start(); join() }
        return true
    }

    /**
     * The grant is for the current pkg. Any system page is closed, not only the settings page.
     */
    private fun allowStorage(): Boolean {
        setStorageGrant(true)
        print("[phone] all files access allowed for $pkg")
        if (systemPage != null) closeSystemPage()
        return true
    }

    /**
     * Examples: "/sdcard/Download/a.apk" and "Download/a.apk" both map to storage/Download/a.apk.
     * Any other absolute path is taken as a host path.
     */
    private fun file(path: String): File = when {
        path.startsWith("/sdcard/") -> File(storage, path.removePrefix("/sdcard/"))
        path.startsWith("/storage/emulated/0/") -> File(storage, path.removePrefix("/storage/emulated/0/"))
        path.startsWith("/") -> File(path)
        else -> File(storage, path)
    }

    private fun pick(path: String): Boolean {
        val asker = pickFor
        // Fails unless a picker is open and knows its asker.
        if (systemPage == null || asker == null) { print("[phone] no file picker is open"); return false }
        val f = file(path)
        // A missing file is only noted, and its URI is still delivered.
        if (!f.exists()) print("[phone] note: $f does not exist")
        val asked = systemPage
        pickFor = null
        closeSystemPage()
        // The original intent is passed so the activity's request is matched; the page was closed
        // and the top resumed first.
        shadowOf(asker).receiveResult(asked, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        return true
    }

    private fun serve(folder: String): Boolean {
        // Only one server runs; a new serve stops the last one.
        server?.stop()
        server = ReleaseServer().also { print("[phone] release server ${it.start(file(folder))}") }
        return true
    }

    /** Installs the APK as the app's package com.zlport.game.t<title id> and starts it from the launcher. */
    private fun install(path: String): Boolean {
        val apk = file(path)
        // The title id comes from a JSON asset in the APK. Failing that, it is the first run of 16
        // hex digits in the file name. If neither is found, the step fails.
        val tid = runCatching {
            ZipFile(apk).use { z ->
                JSONObject(z.getInputStream(z.getEntry("assets/zlport-game/nx2a-data.json")).reader().readText())
                    .getString("title_id")
            }
        }.getOrNull() ?: Regex("[0-9A-Fa-f]{16}").find(apk.name)?.value ?: error("no title id in $apk")
        // The old package's processes end under the old name before anything is renamed.
        endAll()
        // Example: a file named x_0123456789ABCDEF.apk with no readable asset gives
        // com.zlport.game.t0123456789abcdef.
        pkg = "com.zlport.game.t" + tid.lowercase()
        val app = RuntimeEnvironment.getApplication()
        val ai = app.applicationInfo
        // The running Application's own info objects are renamed in place, so the app sees the new
        // package name and APK path.
        ai.packageName = pkg
        ai.sourceDir = apk.absolutePath
        ai.publicSourceDir = apk.absolutePath
        field(app.baseContext, "mPackageInfo")?.let { setField(it, "mPackageName", pkg) }
        // The package manager learns pkg, with the install time now and the update time taken from
        // the APK file.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ai
            firstInstallTime = System.currentTimeMillis()
            lastUpdateTime = apk.lastModified()
        })
        // The new package starts without all-files access.
        setStorageGrant(false)
        print("[phone] installed $pkg from ${apk.name}")
        // launch still finds the activity through manifestPkg.
        newMainProcess()
        launch()
        return true
    }

    // ---- what the screen shows ----

    /** Elements of the front activity (a covered one's are not placed). */
    private val placed = SemanticsMatcher("placed") { it.layoutInfo.isPlaced }

    /**
     * Robolectric keeps every dialog ever shown, so only those still showing are kept, in show
     * order; the last one is on top.
     */
    private fun androidDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /** Prints the texts on the screen, then new toasts, notifications and dialogs. */
    fun report() {
        for (t in screenTexts()) print("  | $t")
        val toasts = shadowOf(RuntimeEnvironment.getApplication()).shownToasts
        // Prints only toasts shown since the last report.
        while (toastsSeen < toasts.size) print("  [toast] ${toastText(toasts[toastsSeen++])}")
        val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        for (n in nm.activeNotifications) {
            val s = listOf(notifTitle(n.notification), notifText(n.notification)).filter { it.isNotEmpty() }.joinToString(" — ")
            // Example: a progress notification is printed again when it goes from (3/10) to
            // (4/10).
            if (shade[n.id] != s) { shade[n.id] = s; print("  [notification] $s") }
        }
        // A dialog is printed once, with its title or empty.
        for (d in androidDialogs()) if (dialogsSeen.add(d)) print("  [dialog] ${(Shadow.extract<ShadowDialog>(d)).title ?: ""}")
    }

    /** The texts on the screen: the system page, the app's Compose semantics and visible views, dialogs on top. */
    fun screenTexts(): List<String> {
        val out = ArrayList<String>()
        // While a system page is up, only its action is listed.
        systemPage?.let { out.add("[system] ${it.action}"); return out }
        if (stack.isEmpty()) { out.add("[home screen]"); return out }
        if (front.value != null) {
            // The unmerged tree lists each text node on its own. Only placed nodes count, which
            // means the front activity's.
            val nodes = ui.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()
            for (n in nodes) if (n.layoutInfo.isPlaced) {
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { out.add(it.text) }
                n.config.getOrNull(SemanticsProperties.EditableText)?.let { out.add("[field] ${it.text}") }
            }
        }
        val views = ArrayList<View>()
        // Views of the top activity are listed even when it has Compose content, followed by those
        // of each showing dialog.
        stack.lastOrNull()?.let { views.add(it.activity.window.decorView) }
        androidDialogs().forEach { views.add(it.window!!.decorView) }
        for (root in views) collect(root) { v -> if (v is TextView && !v.text.isNullOrEmpty()) out.add(v.text.toString()) }
        // Blank entries are dropped, as is any entry equal to the raw entry just before it.
        // Example: [A, A, " ", A] gives [A, A]: the second A is dropped, the blank is dropped, and
        // the last A follows the blank, so it is kept.
        return out.filterIndexed { k, s -> s.isNotBlank() && (k == 0 || out[k - 1] != s) }
    }

    /**
     * Reads the shadow's private text field. Gives "" when there is none.
     */
    private fun toastText(t: Toast): String =
        (field(Shadow.extract<ShadowToast>(t), "text") as? CharSequence)?.toString() ?: ""

    /** A PNG of the screen: the plain views, the Compose layer over them, Android dialogs on top. */
    fun shot(name: String): File {
        outDir.mkdirs()
        val f = File(outDir, "$name.png")
        val surface = Surface.makeRasterN32Premul(w, h)
        val canvas = surface.canvas
        // Black is what shows where nothing is drawn, and the whole shot when a system page is up
        // or the stack is empty.
        canvas.clear(0xFF000000.toInt())
        // The screen as it stands once its animations have run, drawn for the picture.
        advance(500)
        // Show draws only while this is true; the 32 ms advance lets a frame draw before the
        // capture.
        drawing.value = true
        advance(32)
        val composed = ui.captureToImage()
        drawing.value = false
        val a = stack.lastOrNull()?.activity
        if (systemPage == null && a != null) {
            layout(a)
            // The view layer is drawn first, then the Compose capture over the full screen when
            // the activity has Compose content.
            canvas.drawImage(viewImage(a.window.decorView, w, h), 0f, 0f)
            if (composeViews(a.window.decorView).isNotEmpty()) {
                canvas.drawImage(Image.makeFromBitmap(composed.asSkiaBitmap()), 0f, 0f)
            }
            for (d in androidDialogs()) {
                val v = d.window!!.decorView
                // A dialog may be up to 3/4 of the width and 9/10 of the height, centred. Example:
                // at 1280 by 720, the most is 960 by 648, and a 600 by 300 dialog is drawn at
                // (340, 210).
                v.measure(View.MeasureSpec.makeMeasureSpec(w * 3 / 4, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(h * 9 / 10, View.MeasureSpec.AT_MOST))
                v.layout(0, 0, v.measuredWidth, v.measuredHeight)
                canvas.drawImage(viewImage(v, v.measuredWidth, v.measuredHeight),
                    ((w - v.measuredWidth) / 2).toFloat(), ((h - v.measuredHeight) / 2).toFloat())
            }
        }
        f.writeBytes(surface.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)!!.bytes)
        print("[phone] shot ${f.path}")
        return f
    }

    private fun viewImage(v: View, width: Int, height: Int): Image {
        // Android's createBitmap rejects a size of 0, so each side is at least 1. The view drawn
        // into the Android bitmap reaches Skia as PNG bytes.
        val bmp = Bitmap.createBitmap(maxOf(width, 1), maxOf(height, 1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        val bytes = java.io.ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        return Image.makeFromEncoded(bytes)
    }

    private fun composeViews(v: View): List<ComposeView> {
        val out = ArrayList<ComposeView>()
        // Only ComposeViews that have content and lie in visible subtrees count.
        collect(v) { if (it is ComposeView && it.hasContent) out.add(it) }
        return out
    }

    /** Stops what the phone itself started. */
    fun shutdown() {
        // The server is stopped first, then every app process is ended.
        server?.stop()
        endAll()
    }

    private fun notifTitle(n: android.app.Notification) =
        n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)?.toString() ?: ""

    private fun notifText(n: android.app.Notification): String {
        val t = n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)?.toString() ?: ""
        val max = n.extras.getInt(android.app.Notification.EXTRA_PROGRESS_MAX)
        // Example: text "Saving" with progress 3 of 10 gives "Saving (3/10)". A max of 0 or no
        // progress leaves only the text.
        return if (max > 0) "$t (${n.extras.getInt(android.app.Notification.EXTRA_PROGRESS)}/$max)" else t
    }
}
