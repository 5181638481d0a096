/*
 * Hosts the app's main screen and joins the shared container's state objects to the Compose UI. It
 * does this through one AppActions bundle of callbacks, so screens start storage requests, ports,
 * title launches and log sharing only through it. onCreate either hands a bundled title straight
 * over, or sets up immersive mode, records the storage grant and start tab, composes AppRoot and
 * starts tool and driver setup on a background thread. onResume and onNewIntent re-check storage
 * and the environment, and resume a game whose process is still alive.
 */
package com.nx.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.nx.android.appstate.LibraryState
import com.nx.android.appstate.OnboardingState
import com.nx.android.appstate.PlayerState
import com.nx.android.appstate.PortState
import com.nx.android.data.AppLocale
import com.nx.android.data.AppLog
import com.nx.android.data.AppVersion
import com.nx.android.data.Env
import com.nx.android.data.Player
import com.nx.android.data.PrefsStore
import com.nx.android.domain.FolderScanner
import com.nx.android.domain.GameConfig
import com.nx.android.domain.LibraryLogic
import com.nx.android.domain.Ported
import com.nx.android.domain.RunAction
import com.nx.android.game.GameActivity
import com.nx.android.ui.AppActions
import com.nx.android.ui.AppRoot
import java.io.File

class MainActivity : ComponentActivity() {

    /**
     * Resolved on first use rather than at construction, because the Application is attached to an
     * activity only after its constructor runs. The getters below read through it on each access,
     * so they always return the container's current objects.
     */
    private val container by lazy { (application as NxApp).container }
    private val locale: AppLocale get() = container.locale

    // Shortcuts into the application-wide container.
    val prefs: PrefsStore get() = container.prefs
    val env: Env get() = container.env
    val ob: OnboardingState get() = container.onboarding
    val lib: LibraryState get() = container.library
    val port: PortState get() = container.port
    val player: PlayerState get() = container.player
    /**
     * Mirrors the container's flag, which onCreate and onResume rewrite from storageGranted().
     */
    val storageOk: Boolean
        get() = container.storageOk

    /// Which bottom tab opens: 0 by default, 1 from the port notification.
    /// Read from the EXTRA_TAB extra in [onCreate].
    var launchTab: Int = 0

    /// Every side effect a screen can trigger, in one place — the UI layer
    /// stays Android-free except through these callbacks.
    private val actions = AppActions(
        onAskStorage = { askStorage() },
        storageOk = { container.storageOk },
        // Key edits change what the environment check sees, so it re-runs here.
        onSetKeys = { v -> container.prefs.writeKeys(v); container.envCheck.refresh() },
        onStartPort = { f: File, cfg: GameConfig -> if (f.canRead()) {
            // Keys and output path are read from prefs at the moment of the call, so a value saved
            // just before starting is used. The config supplies only the tuning options.
            PortService.start(this, f.absolutePath, container.prefs.keys, container.prefs.out,
                cfg.touch, cfg.fps60, cfg.experimental, cfg.aliasHeadroom, cfg.vulkanDriver)
        } else {
            // All-files access is revocable; ask for it again.
            toast(locale.str(R.string.builds_needs_storage))
            askStorage()
        } },
        onCancelPort = { PortService.cancel(this) },
        onRun = { pack: File, name: String ->
            val ported: Ported? = FolderScanner.portFromPack(pack)
            if (ported != null) {
                // `running` can outlive a killed process, so the liveness check
                // decides between resuming and a fresh start.
                when (LibraryLogic.runAction(
                    container.player.running,
                    container.player.titleId,
                    ported.titleId,
                    Player.playProcessAlive(this),
                )) {
                    // RESUME only comes back when a live game already runs this title. Any other
                    // action starts the title from scratch.
                    RunAction.RESUME -> GameActivity.resume(this)
                    else -> {
                        // The title is recorded as running before the launch so the UI reflects it
                        // at once. The callback below undoes this if the launch reports failure.
                        container.player.start(ported.titleId, name)
                        Player.run(this, ported, name) { ok ->
                            if (!ok) {
                                container.player.stop()
                                toast(locale.str(R.string.main_cannot_run_no_host, pack.name))
                            }
                        }
                    }
                }
            } else {
                // Reached when the folder yields no port, so nothing is recorded as running.
                toast(locale.str(R.string.main_cannot_run_not_a_pack, pack.name))
            }
        },
        onStopGame = { container.player.stop(); GameActivity.stop(this) },
        onToast = { s -> toast(s) },
        version = { versionName() },
        keys = { container.prefs.keys },
        out = { container.prefs.out },
        onSetOut = { v -> container.prefs.writeOut(v) },
        onShareLog = {
            val text = AppLog.text()
            if (text.isNotEmpty()) startActivity(
                Intent.createChooser(
                    Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, text),
                    locale.str(R.string.main_share_log),
                ),
            ) else toast(locale.str(R.string.main_log_empty))
        },
        onClearLog = {
            AppLog.clear()
            toast(locale.str(R.string.main_log_cleared))
        },
        readLog = { AppLog.text(maxLines = 2000) },
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Bundled-game mode: packages named `com.zlport.game.t...` ship one
        // title and hand straight over to BundledGame.
        if (packageName.startsWith("com.zlport.game.t")) {
            // autoPlay is true only on a first creation and false when the activity is recreated from
            // saved state. The return skips all of the normal UI setup below.
            BundledGame.open(this, autoPlay = savedInstanceState == null)
            return
        }

        // Full-bleed: hide system bars before setContent so the first frame is
        // already immersive; a swipe reveals them transiently.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }

        // Written before setContent so the first composition already sees the current grant.
        container.storageOk = storageGranted()
        // A null intent and a missing extra both give tab 0. The port notification sends 1.
        launchTab = intent?.getIntExtra(EXTRA_TAB, 0) ?: 0

        // First run opens the setup wizard until it has been completed.
        if (!prefs.bool(PrefsStore.OB_COMPLETED)) ob.open()

        AppLog.init(this)

        port.attach()

        // Re-entering from the launcher or recents while the game process is
        // alive goes straight back to the game.
        if (isLauncherEntry(intent) && Player.playProcessAlive(this)) {
            // onCreate carries on after this call, so the main UI is still composed and the
            // background setup still runs.
            GameActivity.resume(this)
        }

        setContent {
            // launchTab is passed only here. onNewIntent does not update it.
            AppRoot(container, actions, launchTab)
        }

        // Tool and driver setup runs off the main thread.
        Thread {
            env.refreshTools()
            // Runs after the tool refresh on the same thread. Shipped drivers are ensured before
            // the driver list is refreshed, so that refresh sees them.
            container.drivers.ensureShipped(this)
            container.drivers.refresh(this)
        }.start()
    }

    override fun onResume() {
        super.onResume()
        // Storage access and the environment may have changed while away.
        container.storageOk = storageGranted()
        // Re-run on every resume as well as after key edits in writeKeys.
        container.envCheck.refresh()
    }

    /// A launcher entry delivered to the live instance also returns to a
    /// running game.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The same check as in onCreate, for an instance that is already alive.
        if (isLauncherEntry(intent) && Player.playProcessAlive(this)) {
            GameActivity.resume(this)
        }
    }

    /// `MAIN`+`LAUNCHER`: the app icon or recents.
    private fun isLauncherEntry(i: Intent?): Boolean =
        i != null && i.action == Intent.ACTION_MAIN &&
            i.hasCategory(Intent.CATEGORY_LAUNCHER)

    /// Lets the locale follow configuration changes.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        locale.configurationChanged()
    }

    /**
     * From API 30 this checks all-files access. Below 30 it checks the read permission.
     */
    private fun storageGranted(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Environment.isExternalStorageManager()
        else checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED

    fun askStorage() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                // The package URI opens this app's own all-files page. If that throws, the catch
                // falls back to the general list, and if that throws too, it shows a toast. No
                // result handler is overridden for request code 1; onResume re-reads the grant
                // instead.
                startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:$packageName")))
            else requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
        } catch (_: Exception) {
            try { startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)) }
            catch (_: Exception) { toast(locale.str(R.string.main_no_permission_settings)) }
        }
    }

    /**
     * A blank version string is shown as "?".
     */
    fun versionName(): String = AppVersion.of(this).ifEmpty { "?" }

    fun toast(s: String) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show()
    }

    // Results are handed on to TerminatorMenu.
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every request code is forwarded, after the default handling.
        TerminatorMenu.onActivityResult(this, requestCode, resultCode, data)
    }

    companion object {
        /**
         * Intent extra key, also set by PortService's notification tap.
         */
        const val EXTRA_TAB = "tab"
    }
}
