package com.nx.android.game

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.hardware.input.InputManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.ViewTreeViewModelStoreOwner
import androidx.savedstate.ViewTreeSavedStateRegistryOwner

import com.android.support.Main
import com.nx.android.NxApp
import com.nx.android.R
import com.nx.android.data.FrameGenSettings
import com.nx.android.data.LosslessDll
import com.nx.android.data.PrefsStore
import com.nx.android.ui.ProvideAppLocale
import com.nx.android.ui.game.GameDrawer
import com.nx.android.ui.game.HudOverlay
import com.nx.android.ui.game.PadEditor
import com.nx.android.ui.game.PadView
import com.nx.android.ui.game.TextPrompt
import com.nx.android.ui.theme.NxTheme

import io.avm.r7.s

import java.io.File

import org.json.JSONObject

/**
 * Runs a game through the native host on a [SurfaceView], with the touch pad and a Compose overlay
 * on top: the pause overlay, the [HudOverlay], the in-game [GameDrawer], the [PadEditor] and the
 * host's text prompt.
 */
class GameActivity : ComponentActivity(), SurfaceHolder.Callback {

    private val locale get() = (application as NxApp).container.locale

    private lateinit var padView: PadView
    private var packPath: String? = null
    /** Per-title frame generation settings, or null when no title id was given. */
    private var fgSettings: FrameGenSettings? = null
    /** Overlay state observed by the Compose tree. */
    private var paused by mutableStateOf(false)
    private var drawerOpen by mutableStateOf(false)

    /** HUD widget toggles. */
    private var hudStats by mutableStateOf(false)
    private var hudDevice by mutableStateOf(false)
    /** Which device readouts the device widget shows. */
    private var hudFields by mutableStateOf(HudField.DEFAULT)
    /** Show temperatures in °F rather than the default °C. */
    private var hudFahrenheit by mutableStateOf(false)

    /** A text prompt requested by the host, non-null while the prompt is open. */
    private var textReq by mutableStateOf<TextReq?>(null)

    /** Whether the on-screen pad editor is open. */
    private var editorOpen by mutableStateOf(false)

    private var ctrlListener: InputManager.InputDeviceListener? = null
    private val ctrlDevices = linkedSetOf<Int>()
    /**
     * -1 means nothing has been pushed yet.
     */
    private var ctrlCount = -1

    private val inputManager get() = getSystemService(InputManager::class.java)

    /** True for a real, non-virtual gamepad or joystick device. */
    private fun isGamepad(deviceId: Int): Boolean {
        val d = inputManager.getInputDevice(deviceId) ?: return false
        if (d.isVirtual) return false
        val s = d.sources
        // The masked value is compared with the whole constant, so a device sharing only the class
        // bit, such as a keyboard, does not count.
        return (s and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
                (s and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
    }

    /**
     * Count a controller the user is actually using. Only gamepad or joystick input from a gamepad
     * device counts; touches are ignored.
     */
    private fun noteController(source: Int, deviceId: Int) {
        // This is a loose filter: it passes any source sharing a bit with either flag. The exact
        // per-device check below narrows it.
        if (source and (InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK) == 0) return
        if (!isGamepad(deviceId)) return
        // add returns false for a device that is already counted, so repeated input from it pushes
        // nothing.
        if (ctrlDevices.add(deviceId)) pushControllers()
    }

    private fun pushControllers() {
        val n = ctrlDevices.size
        // ctrlCount starts at -1, which no set size can equal, so the first call always pushes,
        // even with zero devices.
        if (n == ctrlCount) return
        ctrlCount = n
        padView.setControllers(n)
        runCatching { Native.padDevices(n) }
    }

    /** Recount when a controller is connected or removed. */
    private fun watchControllers() {
        ctrlListener = object : InputManager.InputDeviceListener {
            // Nothing is added to ctrlDevices here, so the count is unchanged and the push returns
            // early. A new device is counted only once it sends input through noteController.
            override fun onInputDeviceAdded(id: Int) = pushControllers()
            override fun onInputDeviceRemoved(id: Int) {
                if (ctrlDevices.remove(id)) pushControllers()
            }
            override fun onInputDeviceChanged(id: Int) = pushControllers()
        }
        runCatching {
            // Device callbacks arrive on the main looper, the same thread that touches ctrlDevices
            // from input events.
            inputManager.registerInputDeviceListener(
                ctrlListener!!, Handler(Looper.getMainLooper())
            )
        }
    }


    private fun immersive() {
        val decor = window.decorView
        // API 30 and up use the insets controller. Older releases use the deprecated visibility
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.apply {
                hide(WindowInsets.Type.systemBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            legacyImmersive(decor)
        }
    }

    @Suppress("DEPRECATION")
    private fun legacyImmersive(decor: View) {
        decor.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Main.Start(this)
        s.g(this)
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val root = FrameLayout(this)
        val surface = SurfaceView(this).apply {
            holder.addCallback(this@GameActivity)
        }
        // Views stack in add order: the surface at the bottom, then the pad, with the Compose
        // overlay added last on top.
        root.addView(surface, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        // This is read before the hostRunning check, so a recreated activity still gives the pad
        // and HUD the pack path.
        packPath = intent.getStringExtra(EXTRA_PACK)
        // An empty title id is treated the same as none.
        val titleId = intent.getStringExtra(EXTRA_TITLE_ID)?.takeIf { it.isNotEmpty() }
        padView = PadView(
            this, PrefsStore(this),
            packPath?.let { File(it) },
            titleId,
        )
        // The toggle is posted through runOnUiThread, so the Compose state change happens on the
        // main thread whichever thread calls it.
        padView.onMenuTapped = { runOnUiThread { drawerOpen = !drawerOpen } }
        root.addView(padView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        val overlay = ComposeView(this).apply {
            // Compose looks these owners up from the view tree. Setting them on the ComposeView
            // itself means the lookup does not depend on its parents.
            ViewTreeLifecycleOwner.set(this, this@GameActivity)
            ViewTreeViewModelStoreOwner.set(this, this@GameActivity)
            ViewTreeSavedStateRegistryOwner.set(this, this@GameActivity)
            setContent {
                NxTheme { ProvideAppLocale(locale) { DrawerRoot() } }
            }
        }
        root.addView(overlay, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        setContentView(root)
        immersive()


        // The host is loaded and started at most once per process. A recreated activity rebuilds
        // its views above but returns here, so it never reloads the library or calls Native.start
        // again.
        if (hostRunning) return

        // An exit request that arrives as a fresh launch ends the process before anything is
        // loaded.
        if (intent.getBooleanExtra(EXTRA_EXIT, false)) {
            endProcess()
            return
        }

        val pack = intent.getStringExtra(EXTRA_PACK)
        val host = intent.getStringExtra(EXTRA_HOST)
        if (pack.isNullOrEmpty() || host.isNullOrEmpty()) {
            toast(locale.str(R.string.game_no_game_to_run))
            endProcess()
            return
        }
        try {
            // Load failures are Errors rather than Exceptions, hence the Throwable catch.
            System.load(host)
        } catch (t: Throwable) {
            toast(locale.str(R.string.game_cannot_load_host, t.message))
            endProcess()
            return
        }
        // The host must report both capability bits (1 and 2), else the game can't run.
        val caps = runCatching { Native.frontCaps() }.getOrNull()
        // Both bits must be set: caps 3 passes, while 1, 2 or 0 fail. A throw from frontCaps gives
        // null and also fails.
        if (caps == null || (caps and Native.FRONT_CAPS_PLAYER) == 0 || (caps and Native.FRONT_CAPS_PERF) == 0) {
            toast(locale.str(R.string.game_needs_report))
            endProcess()
            return
        }
        fgSettings = titleId?.let { FrameGenSettings(PrefsStore(this), it) }
        // Load the saved HUD-widget selection.
        val hp = PrefsStore(this)
        hudStats = hp.bool(PrefsStore.HUD_STATS, false)
        hudDevice = hp.bool(PrefsStore.HUD_DEVICE, false)
        // The selection is stored comma separated. An empty string splits to [""], which the
        // filter drops. An empty result falls back to DEFAULT, so an empty selection is never
        // restored.
        hudFields = HudField.of(hp.str(PrefsStore.HUD_FIELDS, "")
            .split(",").filter { it.isNotBlank() })
            .ifEmpty { HudField.DEFAULT }
        hudFahrenheit = hp.bool(PrefsStore.HUD_TEMP_F, false)
        // Environment lines for the frame generation knobs and the Lossless DLL path.
        val frameBoot = fgSettings?.load()?.envLines(LosslessDll.ensure(this)?.absolutePath)
            ?: emptyArray()
        if (!Native.start(
                pack, filesDir.path, titleId, resources.displayMetrics.densityDpi,
                frameBoot, this,
            )
        ) {
            // A failed start leaves hostRunning false.
            endProcess(); return
        }
        // This is set only after a successful start.
        hostRunning = true
        // The pad's saved visibility and opacity are pushed once the host is running.
        runCatching { Native.padPrefs(padView.shown, padView.opacity) }
        watchControllers()
    }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    /** Persist the HUD widget toggles (read back by [onCreate]). */
    private fun saveHudStats(on: Boolean) { hudStats = on; PrefsStore(this).put(PrefsStore.HUD_STATS, on) }
    private fun saveHudDevice(on: Boolean) { hudDevice = on; PrefsStore(this).put(PrefsStore.HUD_DEVICE, on) }
    private fun saveHudFields(fields: Set<HudField>) {
        hudFields = fields
        PrefsStore(this).put(PrefsStore.HUD_FIELDS, HudField.keys(fields))
    }
    private fun saveHudFahrenheit(on: Boolean) {
        hudFahrenheit = on
        PrefsStore(this).put(PrefsStore.HUD_TEMP_F, on)
    }

    /**
     * Notice from the host: 1 toggles the in-game drawer, 2 closes it, 3 opens the pending text
     * request. May arrive off the main thread, so hop to it for the Compose state touches.
     */
    @Suppress("unused")
    fun onHostNotice(what: Int) {
        // runOnUiThread runs at once if already on the main thread, and is otherwise posted.
        runOnUiThread {
            when (what) {
                1 -> drawerOpen = !drawerOpen
                2 -> drawerOpen = false
                // Each notice replaces any open request. An unreadable request leaves textReq
                // null, so no prompt shows.
                3 -> textReq = readTextRequest()
            }
        }
    }

    private data class TextReq(val title: String, val text: String, val max: Int)

    /** Pull the pending text request from the host, or null when it can't be read. */
    private fun readTextRequest(): TextReq? = runCatching {
        val o = JSONObject(Native.textRequest())
        /**
         * A missing title or text reads as "", and a missing max reads as 0.
         */
        TextReq(o.optString("title"), o.optString("text"), o.optInt("max", 0))
    }.getOrNull()

    /** Hand the prompt's answer back to the host and close it. */
    private fun submitText(ok: Boolean, text: String) {
        // The prompt is cleared before the answer is sent, so it closes even if textResult throws.
        textReq = null
        runCatching { Native.textResult(ok, text) }
    }

    /** Enter the controller editor: close the drawer, let the pad view edit its layout and hold
     *  the host while editing. */
    private fun openEditor() {
        drawerOpen = false
        editorOpen = true
        padView.openEditor()
        // The host stays held for as long as the editor is open, and closeEditor releases it.
        runCatching { Native.hold(true) }
    }

    private fun closeEditor() {
        editorOpen = false
        padView.closeEditor()
        runCatching { Native.hold(false) }
    }

    /** Reset the on-screen pad to its default layout. */
    private fun resetPadLayout() {
        padView.resetControls()
    }

    /**
     * The Compose overlay root: pause overlay, HUD, in-game drawer, pad editor and text prompt.
     */
    @Composable
    private fun DrawerRoot() {
        Box(Modifier.fillMaxSize()) {
            // Pause overlay; tap to resume.
            if (paused) {
                val src = remember { MutableInteractionSource() }
                Box(
                    Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f))
                        .clickable(interactionSource = src, indication = null) {
                            paused = false; Native.lifecycle(1)
                        },
                    contentAlignment = Alignment.Center,
                ) { Text(locale.str(R.string.drawer_paused_overlay), color = Color.White, style = MaterialTheme.typography.titleLarge) }
            }
            // HUD overlay at the top centre, below any display cutout.
            HudOverlay(
                enabled = hudStats, deviceLine = hudDevice,
                fields = hudFields, fahrenheit = hudFahrenheit,
                engineLabel           = { fgSettings?.load()?.let { s -> "LSFG ${s.mult}x" } },
                chargingText          = locale.str(R.string.hud_charging),
                packPath              = packPath,
                modifier              = Modifier.align(Alignment.TopCenter).displayCutoutPadding().padding(top = 8.dp),
            )
            // In-game drawer + dialogs.
            GameDrawer(
                paused           = paused,
                drawerOpen       = drawerOpen,
                setDrawerOpen    = { drawerOpen = it },
                fgSettings       = fgSettings,
                padShown         = { padView.shown }, setPadShown    = { v -> padView.shown = v },
                padOpacity       = { padView.opacity }, setPadOpacity = { v -> padView.opacity = v },
                hudStats         = { hudStats },   setHudStats   = { saveHudStats(it) },
                hudDevice        = { hudDevice },  setHudDevice  = { saveHudDevice(it) },
                hudFields        = { hudFields },  setHudFields  = { saveHudFields(it) },
                hudFahrenheit    = { hudFahrenheit }, setHudFahrenheit = { saveHudFahrenheit(it) },
                onEditControls   = { openEditor() },
                onResetControls  = { resetPadLayout() },
                onPause          = { paused = true;  Native.lifecycle(0) },
                onResume         = { paused = false; Native.lifecycle(1) },
                onExit           = { drawerOpen = false; endProcess() },
            )
            // The controller editor: moves and resizes the pad's controls (drawn by the pad view;
            // this layer owns the touch while it's up).
            if (editorOpen) {
                PadEditor(
                    controls = { padView.controls() },
                    onDrag   = { c, nx, ny -> padView.moveControl(c, nx, ny) },
                    onDrop   = { c, nx, ny -> padView.dropControl(c, nx, ny) },
                    onSizePreview  = { c, k -> padView.previewSize(c, k) },
                    onSizeCommit   = { c, k -> padView.commitSize(c, k) },
                    onSizeCancel   = { c -> padView.cancelPreview(c) },
                    onControlEnabled = padView::setControlEnabled,
                    onDone          = { closeEditor() },
                )
            }
            // The host asked for text; answer goes back via Native.textResult. Kept atop the drawer.
            textReq?.let { r ->
                key(r.title + r.text) {
                    TextPrompt(
                        title   = r.title,
                        initial = r.text,
                        max     = r.max,
                        onOk    = { submitText(true, it) },
                        onCancel = { submitText(false, "") },
                    )
                }
            }
        }
    }

    override fun surfaceCreated(h: SurfaceHolder) { Native.setSurface(h.surface); padView.fetchLayout() }
    /**
     * The surface is passed again on every format or size change, and the pad layout is refetched.
     */
    override fun surfaceChanged(h: SurfaceHolder, f: Int, w: Int, hgt: Int) { Native.setSurface(h.surface); padView.fetchLayout() }
    /**
     * null tells the host the surface is gone.
     */
    override fun surfaceDestroyed(h: SurfaceHolder) { Native.setSurface(null) }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // The controller editor owns the touch while it's open; otherwise the pad view gets it.
        if (editorOpen) return true
        padView.onTouch(e)
        return true
    }

    override fun onGenericMotionEvent(e: MotionEvent): Boolean {
        noteController(e.source, e.deviceId)
        // Generic motion here carries no pointer data, so the pointer arrays are empty.
        Native.motion(
            e.source, e.deviceId, e.action, intArrayOf(), floatArrayOf(), floatArrayOf(),
            axes(e),
        )
        return true
    }

    /**
     * The host receives exactly these ten axes in this fixed order. Reordering or inserting
     * entries shifts every value after it.
     */
    private fun axes(e: MotionEvent) = floatArrayOf(
        e.getAxisValue(MotionEvent.AXIS_X), e.getAxisValue(MotionEvent.AXIS_Y),
        e.getAxisValue(MotionEvent.AXIS_Z), e.getAxisValue(MotionEvent.AXIS_RZ),
        e.getAxisValue(MotionEvent.AXIS_LTRIGGER), e.getAxisValue(MotionEvent.AXIS_RTRIGGER),
        e.getAxisValue(MotionEvent.AXIS_HAT_X), e.getAxisValue(MotionEvent.AXIS_HAT_Y),
        e.getAxisValue(MotionEvent.AXIS_BRAKE), e.getAxisValue(MotionEvent.AXIS_GAS),
    )

    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        // Returning false leaves the key to normal dispatch.
        if (!forwardsKeyToGame(e.keyCode)) return false
        // Back closes the editor or the drawer, goes to an open host panel, and otherwise opens
        // the drawer.
        if (e.keyCode == KeyEvent.KEYCODE_BACK) {
            // Only the down edge acts, and the matching up is consumed. When a panel is up, the
            // host therefore receives Back's down but never its up.
            if (e.action == KeyEvent.ACTION_DOWN) {
                // A host panel only counts while the drawer is closed.
                val panelUp = !drawerOpen && hostPanelUp()
                when {
                    editorOpen -> closeEditor()                       // back closes the pad editor
                    drawerOpen -> drawerOpen = false
                    panelUp -> Native.key(e.deviceId, e.source, e.keyCode, e.action, e.metaState, e.repeatCount)
                    else -> drawerOpen = true
                }
            }
            return true
        }
        // Other actions are consumed but never forwarded.
        if (e.action == KeyEvent.ACTION_DOWN || e.action == KeyEvent.ACTION_UP) {
            noteController(e.source, e.deviceId)
            Native.key(e.deviceId, e.source, e.keyCode, e.action, e.metaState, e.repeatCount)
        }
        return true
    }

    /** Is a host panel up? The first field of the host's menu state is -1 when none is shown.
     *  False when unreadable. */
    private fun hostPanelUp(): Boolean =
        runCatching { Native.menuState().substringBefore(' ').toIntOrNull() ?: -1 }
            .getOrDefault(-1) != -1

    override fun onResume() {
        super.onResume()
        // Lifecycle codes used here: 1 means resumed, 0 paused, 2 focus gained, 3 focus lost.
        Native.lifecycle(1)
        padView.fetchLayout()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        locale.configurationChanged()
    }

    override fun onPause() {
        super.onPause()
        Native.lifecycle(0)
    }
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // System bars can reappear while focus is away, so immersive mode is reapplied on
        // regaining it.
        if (hasFocus) immersive()
        Native.lifecycle(if (hasFocus) 2 else 3)
    }

    override fun onDestroy() {
        // The listener is registered only after a successful start, so it may be null here.
        ctrlListener?.let { runCatching { inputManager.unregisterInputDeviceListener(it) } }
        ctrlListener = null
        super.onDestroy()
    }

    /**
     * A relaunch carrying [EXTRA_EXIT] ends the process.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getBooleanExtra(EXTRA_EXIT, false)) endProcess()
    }

    /** Finish the activity, then kill the process after a short delay. */
    private fun endProcess() {
        // finish() gets 300 ms to proceed before the process is killed.
        finish()
        Handler(Looper.getMainLooper()).postDelayed({
            Process.killProcess(Process.myPid())
        }, 300)
    }

    companion object {
        const val EXTRA_EXIT = "exit"
        const val EXTRA_HOST = "host"
        const val EXTRA_PACK = "pack"
        const val EXTRA_NAME = "name"
        const val EXTRA_TITLE_ID = "title_id"

        /** Whether the native host has been started in this process. The process outlives
         *  activities, so this survives recreation. */
        @Volatile
        var hostRunning = false

        /** Stop the running host and its process. */
        fun stop(activity: Activity) {
            // With an instance already on top, CLEAR_TOP plus SINGLE_TOP delivers this intent to
            // onNewIntent rather than creating a new activity.
            activity.startActivity(
                Intent(activity, GameActivity::class.java)
                    .setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP,
                    )
                    .putExtra(EXTRA_EXIT, true),
            )
        }

        /** Bring a running game back to front without restarting it. */
        fun resume(activity: Activity) {
            // This reuses the existing instance without extras, so nothing is exited or restarted.
            activity.startActivity(
                Intent(activity, GameActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            )
        }
    }
}

/** Volume keys stay with the system; every other key is forwarded to the game. */
fun forwardsKeyToGame(keyCode: Int): Boolean =
    keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
        keyCode != KeyEvent.KEYCODE_VOLUME_MUTE
