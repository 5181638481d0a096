package com.nx.android.ui.game

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.view.MotionEvent
import android.view.View

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.nx.android.TerminatorMenu
import com.nx.android.data.PrefsStore
import com.nx.android.game.Native

import java.io.File

import org.json.JSONObject

/**
 * The on-screen virtual pad.
 *
 * Touch routing (hit-testing, multitouch, menu drag) lives in [PadRouter]; this view
 * captures pointer snapshots, forwards the routed state to [Native.padInput] once per
 * event, draws the controls (skinned from the pack's theme when available, flat
 * circles otherwise), runs the layout edit session and keeps the pad prefs.
 *
 * Visibility: [shown] is stored per title (`pad.shown.<titleId>`) and pushed into the
 * engine together with the opacity. The pad only answers input while it is shown and
 * no physical controller is connected.
 */
class PadView(
    context: Context,
    private val prefs: PrefsStore,
    private val pack: File?,
    private val titleId: String?,
) : View(context) {

    private val shownKey = if (titleId.isNullOrEmpty()) KEY_SHOWN else "$KEY_SHOWN.$titleId"

    init {
        // First-load seeding only: when no choice has been recorded for this title
        // yet, a legacy global `pad.shown` is honored; otherwise the per-title key
        // is seeded from the pack's settings.txt. Written once, not re-asserted.
        if (!prefs.prefs.contains(shownKey)) {
            val legacyUserChoice = prefs.prefs.contains(KEY_SHOWN)
            val initial = if (legacyUserChoice) prefs.bool(KEY_SHOWN, true) else !packSaysHidden()
            prefs.put(shownKey, initial)
        }
    }

    // Per-title set of disabled control names, stored as a StringSet. A title
    // with no recorded choice starts from TerminatorMenu's defaults.
    private val hiddenKey = if (titleId.isNullOrEmpty()) KEY_HIDDEN else "$KEY_HIDDEN.$titleId"

    // Snapshot state so Compose readers recompose when the set changes.
    private var hiddenControls: Set<String> by mutableStateOf(
        (prefs.prefs.getStringSet(hiddenKey, null)
            ?: TerminatorMenu.hiddenControls()).toSet(),
    )

    var layout = PadLayout()
        private set
    private val router = PadRouter()
    var editing = false
        private set

    private var layoutVer = -1
    private var layoutW = 0f
    private var layoutH = 0f
    private var layoutName = "tablet"

    // Cached answer of controls(); cleared whenever layout, pending edits or
    // the hidden set change.
    private var controlsCache: List<PadControl>? = null

    // ---- edit session -------------------------------------------------------
    // Pending per-control overrides (index → position + size), drawn immediately
    // and persisted through writeLayout on drop/commit.
    private class Pend(val cx: Float, val cy: Float, val s: Float)
    private val pend = HashMap<Int, Pend>()

    var shown: Boolean
        get() = prefs.bool(shownKey, true)
        set(v) {
            prefs.put(shownKey, v)
            pushPrefs()
            answerControls()
            invalidate()
        }

    var opacity: Int
        get() = prefs.str(KEY_OPACITY).toIntOrNull() ?: 60
        set(v) {
            prefs.put(KEY_OPACITY, v.coerceIn(10, 100).toString())
            pushPrefs()
            invalidate()
        }

    /** True when the pack's settings.txt has an `overlay=0` line. */
    private fun packSaysHidden(): Boolean = runCatching {
        val dir = pack ?: return@runCatching false
        val f = File(dir, "settings.txt")
        f.isFile && f.readLines().any { it.trim().startsWith("overlay=0") }
    }.getOrDefault(false)

    private fun pushPrefs(): Result<Unit> = runCatching { Native.padPrefs(shown, opacity) }

    fun visible(): Boolean = shown && controllers == 0

    /** Loads the live layout from the engine. */
    fun fetchLayout() {
        runCatching {
            val l = PadLayout.parse(JSONObject(Native.padLayout()).toString())
            if (l.w <= 0 || l.h <= 0) return // no usable layout yet
            layoutVer = l.ver
            layoutW = l.w
            layoutH = l.h
            // A different layout needs its own theme block.
            if (l.name != layoutName) {
                layoutName = l.name
                loadTheme()
            }
            layout = l
            controlsCache = null
            buildCtlIndex()
            invalidate()
        }
        // failure keeps the current layout
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        fetchLayout()
        loadTheme()
    }

    /** Refetches the layout whenever the view gets a new non-empty size. */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0 && h > 0 && (w != oldw || h != oldh)) fetchLayout()
    }

    /** Control set to answer (draw + hit-test + forward). When answering flips,
     *  every held button is released and the engine gets an empty input frame.
     *  [answeringLast] remembers the previous answer to detect the flip. */
    private var answeringLast: Boolean? = null
    private fun answering(): Boolean = visible()
    private fun answerControls(): List<PadControl> {
        val a = answering()
        if (answeringLast != null && answeringLast != a) {
            answeringLast = a
            router.release()
            lastButtons = 0L
            runCatching { Native.padInput(0, 0, 0, 0, 0, out.ids, out.xs, out.ys) }
        }
        answeringLast = a
        return if (a) controls() else noCtrls
    }

    /** Physical-controller count. */
    private var controllers = 0

    fun setControllers(n: Int) {
        if (controllers == n) return
        controllers = n
        answerControls()
        invalidate()
    }

    private fun buildCtlIndex() {
        spriteOf = ArrayList(layout.controls.size)
        for (c in layout.controls) spriteOf.add(themeByCtl[c.name])
    }

    // ---- touch input ----------------------------------------------------------

    private val noCtrls: List<PadControl> = emptyList()
    private val tIds = IntArray(16)
    private val tXs = FloatArray(16)
    private val tYs = FloatArray(16)
    private val out = PadOutput()

    private val vibrator: Vibrator? = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    }.getOrNull()

    var onMenuTapped: () -> Unit = {}

    fun onTouch(e: MotionEvent): Boolean {
        val n = minOf(e.pointerCount, 16)
        for (i in 0 until n) {
            tIds[i] = e.getPointerId(i)
            tXs[i] = e.getX(i)
            tYs[i] = e.getY(i)
        }
        val ctls = answerControls()
        router.route(e.actionMasked, e.actionIndex, tIds, tXs, tYs, n, ctls, height.toFloat(), out)
        // Dragging the menu control moves and saves it right away.
        if (router.menuPointer >= 0) {
            val i = tIds.indexOf(router.menuPointer)
            if (i >= 0 && router.menuMoved(tXs[i], tYs[i], height.toFloat())) {
                val mi = ctls.indexOfFirst { it.isMenu }
                if (mi >= 0) {
                    val pos = router.menuPosition(tXs[i], tYs[i], ctls[mi], width.toFloat(), height.toFloat())
                    runCatching {
                        Native.padLayoutSet(mi, pos.first, pos.second, ctls[mi].s)
                        Native.padLayoutSave()
                    }
                    fetchLayout()
                }
            }
        }
        if (router.takeMenuTap()) onMenuTapped()
        runCatching {
            Native.padInput(out.buttons, out.lx, out.ly, out.rx, out.ry, out.ids, out.xs, out.ys)
        }
        // One short buzz per newly pressed button.
        if ((out.buttons and lastButtons.inv()) != 0L) tapVibration()
        lastButtons = out.buttons
        invalidate()
        return true
    }

    private fun tapVibration() {
        val v = vibrator ?: return
        if (!rumbleOn()) return
        runCatching {
            if (v.hasAmplitudeControl()) {
                v.vibrate(VibrationEffect.createOneShot(TAP_MS.toLong(), TAP_AMP))
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                v.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK))
            } else {
                v.vibrate(TAP_MS.toLong())
            }
        }
    }

    private fun rumbleOn(): Boolean = runCatching { Native.menuGet(MENU_RUMBLE) != 0 }.getOrDefault(true)

    /** Layout controls with pending edits applied and hidden controls disabled. */
    fun controls(): List<PadControl> {
        val hidden = hiddenControls
        controlsCache?.let { return it }
        var ctls = layout.controls
        if (pend.isNotEmpty() || hidden.isNotEmpty()) {
            ctls = ctls.mapIndexed { i, c ->
                val p = pend[i]
                val resized = if (p == null) c else padResized(c, p.s, layout.scale, p.cx, p.cy)
                if (!c.isMenu && hidden.contains(c.name)) resized.copy(enabled = false) else resized
            }
        }
        controlsCache = ctls
        return ctls
    }

    fun setControlEnabled(name: String, enabled: Boolean) {
        if (layout.controls.none { it.name == name && !it.isMenu }) return
        saveHiddenControls(if (enabled) hiddenControls - name else hiddenControls + name)
    }

    private fun saveHiddenControls(hidden: Set<String>) {
        controlsCache = null
        hiddenControls = hidden
        prefs.prefs.edit().putStringSet(hiddenKey, hidden).apply()
        invalidate()
    }

    fun openEditor() {
        editing = true
        pend.clear()
        controlsCache = null
        invalidate()
    }

    fun closeEditor() {
        editing = false
        pend.clear()
        controlsCache = null
        invalidate()
    }

    /** Live move of control [ctl]; keeps any pending size. */
    fun moveControl(ctl: Int, cx: Float, cy: Float) {
        val c = layout.controls.getOrNull(ctl) ?: return
        val p = pend[ctl]
        pend[ctl] = Pend(cx, cy, p?.s ?: c.s)
        controlsCache = null
        invalidate()
    }

    /** Persists the dropped position of [ctl] and refetches. */
    fun dropControl(ctl: Int, cx: Float, cy: Float) {
        val c = layout.controls.getOrNull(ctl) ?: return
        val s = pend[ctl]?.s ?: c.s
        writeLayout(ctl, cx, cy, s)
        pend.remove(ctl)
        controlsCache = null
        fetchLayout()
    }

    /** Live (unpersisted) size override for [ctl]. */
    fun previewSize(ctl: Int, size: Float) {
        val c = layout.controls.getOrNull(ctl) ?: return
        val p = pend[ctl]
        pend[ctl] = Pend(p?.cx ?: c.cx, p?.cy ?: c.cy, size)
        controlsCache = null
        invalidate()
    }

    fun commitSize(ctl: Int, size: Float) {
        val c = layout.controls.getOrNull(ctl) ?: return
        val p = pend[ctl]
        writeLayout(ctl, p?.cx ?: c.cx, p?.cy ?: c.cy, size)
        pend.remove(ctl)
        controlsCache = null
        fetchLayout()
    }

    fun cancelPreview(ctl: Int) {
        if (pend.remove(ctl) == null) return
        controlsCache = null
        invalidate()
    }

    /** padLayoutSet takes x normalized by the layout's aspect, then saves. */
    private fun writeLayout(ctl: Int, cx: Float, cy: Float, size: Float) {
        val aspect = if (layout.w > 0f && layout.h > 0f) layout.w / layout.h else 1f
        runCatching {
            Native.padLayoutSet(ctl, cx / aspect, cy, size)
            Native.padLayoutSave()
        }
    }

    fun resetControls() {
        pend.clear()
        saveHiddenControls(TerminatorMenu.hiddenControls())
        runCatching {
            Native.padLayoutReset()
            Native.padLayoutSave()
        }
        fetchLayout()
        invalidate()
    }

    // ---- skinned rendering ------------------------------------------------------
    // The pack's pad is drawn from an atlas image plus overlay/theme.tsv. A
    // missing or broken theme falls back to flat-color rendering.

    /** One sprite (theme.tsv `sprite` line): atlas source rect + design offset.
     *  [part] names the control part it belongs to, [state] its role. */
    private class Sp(
        val part: String,
        val state: String,
        val ax: Int, val ay: Int, val aw: Int, val ah: Int,
        val ox: Float, val oy: Float,
    )

    /** Per-control sprite groups: [decor] drawn first, then [knob], then the
     *  [parts] with their held/idle sprites. */
    private class CtlSp {
        val decor = ArrayList<Sp>(1)
        val knob = ArrayList<Sp>(1)
        val parts = ArrayList<Part>(4)

        fun part(name: String): Part =
            parts.firstOrNull { it.part == name } ?: Part(name).also { parts.add(it) }
    }

    private class Part(val part: String) {
        var held: Sp? = null
        var idle: Sp? = null
        val dirBit: Long = PadRouter.DPAD_BITS[part] ?: 0L
    }

    private var atlas: Bitmap? = null
    private var themeAlpha = 1f
    private var themeScale = 1f

    private var themeTravel = 10f
    private val themeByCtl = HashMap<String, CtlSp>() // from theme.tsv, per layout
    // per-control theme lookup [layout.controls index], rebuilt on (re)fetch.
    private var spriteOf = ArrayList<CtlSp?>()
    private var designH = 0f
    private var themeReady = false

    /** Loads the theme block of the current layout from overlay/theme.tsv
     *  (tab-separated `alpha`, `layout` and `sprite` lines). */
    private fun loadTheme() {
        val root = pack ?: return
        // A layout with no theme block or atlas of its own is drawn flat.
        themeReady = false
        runCatching {
            // Sprites are collected into locals and only committed once the
            // atlas has decoded; alpha, scale and travel apply as they are read.
            val ovr = File(root, "overlay")
            val tsv = File(ovr, "theme.tsv").readText()
            var atlasName: String? = null
            var dh = 0f
            val byCtl = HashMap<String, CtlSp>()
            for (raw in tsv.split('\n')) {
                val ln = raw.trimEnd('\r')
                if (ln.isEmpty() || ln.startsWith("#")) continue
                val t = ln.split('\t')
                when {
                    t.size >= 2 && t[0] == "alpha" ->
                        themeAlpha = t[1].toFloatOrNull() ?: 1f
                    t.size >= 7 && t[0] == "layout" -> {
                        if (t[1] != layoutName) continue // another layout's block
                        atlasName = t[4]
                        dh = t[3].toFloatOrNull() ?: 0f
                        themeScale = t[5].toFloatOrNull() ?: 1f
                        themeTravel = t[6].toFloatOrNull() ?: 10f
                    }
                    t.size >= 10 && t[0] == "sprite" && t[1] == layoutName -> {
                        val c = byCtl.getOrPut(t[2]) { CtlSp() }
                        val sp = Sp(
                            t[3], t[4],
                            t[5].toIntOrNull() ?: 0, t[6].toIntOrNull() ?: 0,
                            t[7].toIntOrNull() ?: 0, t[8].toIntOrNull() ?: 0,
                            t[9].toFloatOrNull() ?: 0f,
                            t.getOrNull(10)?.toFloatOrNull() ?: 0f,
                        )
                        when (sp.state) {
                            "held" -> c.part(sp.part).held = sp
                            "idle" -> c.part(sp.part).idle = sp
                            "knob" -> c.knob.add(sp)
                            "decor" -> c.decor.add(sp)
                        }
                    }
                }
            }
            val name = atlasName ?: return@runCatching // no `layout` line for this layout
            val bmp = BitmapFactory.decodeFile(File(ovr, name).absolutePath)
                ?: return@runCatching
            atlas = bmp
            designH = dh
            themeByCtl.clear()
            themeByCtl.putAll(byCtl)
            themeReady = byCtl.isNotEmpty() && dh > 0f
            buildCtlIndex()
        }
    }

    // ── drawing ─────────────────────────────────────────────────────────────

    private fun label(n: String): String = LABELS[n] ?: n.uppercase()

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    // Pre-allocated draw objects: onDraw allocates nothing.
    private val spPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dimPaint = Paint()
    private val srcRect = Rect()
    private val dstRect = RectF()

    private var lastButtons = 0L

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val ctls = controls()
        if (editing) {
            // Edit pass: dim the whole view, draw the pad and its frames on top.
            val w = width.toFloat()
            val h = height.toFloat()
            dimPaint.color = Color.argb(0x4C, 0, 0, 0)
            canvas.drawRect(0f, 0f, w, h, dimPaint)
            drawPad(canvas, ctls)
            drawFrames(canvas, ctls)
        } else if (visible() && ctls.isNotEmpty()) {
            drawPad(canvas, ctls)
        }
    }

    /** Draws the enabled controls: themed sprites when a theme is loaded
     *  (decor first, then knobs offset by the stick travel, then held/idle
     *  parts), flat semi-transparent circles with labels otherwise. */
    private fun drawPad(canvas: Canvas, ctls: List<PadControl>) {
        val h = height.toFloat()
        val aAll = (opacity / 100f) * themeAlpha
        text.textSize = h * 0.022f

        val pressed = router.pressedControls()

        val sk = atlas
        if (themeReady && sk != null) {
            // design units → screen px
            val k = h / designH * layout.scale
            spPaint.alpha = (255f * aAll).toInt().coerceIn(0, 255)
            // Pass 1: decor, lowest so nothing else is covered by it.
            for ((i, ctl) in ctls.withIndex()) {
                if (!ctl.enabled) continue
                val ss = spriteOf.getOrNull(i) ?: continue
                for (ds in ss.decor) drawSp(canvas, sk, ds, ctl, ctl.s * k, 0f, 0f)
            }
            // Pass 2: knobs, then parts. A part is held while its dpad
            // direction is set or its control is pressed.
            for ((i, ctl) in ctls.withIndex()) {
                if (!ctl.enabled) continue
                val ss = spriteOf.getOrNull(i) ?: continue
                val kc = ctl.s * k
                for (ks in ss.knob) {
                    val ki = if (ctl.name == "stick_r") 2 else 0
                    drawSp(
                        canvas, sk, ks, ctl, kc,
                        router.knobs[ki] * themeTravel * kc,
                        themeTravel * router.knobs[ki + 1] * kc,
                    )
                }
                for (part in ss.parts) {
                    val on = if (ctl.isDpad) {
                        part.dirBit != 0L && (router.dpadDir and part.dirBit) != 0L
                    } else pressed.contains(i)
                    val s = if (on) part.held ?: part.idle else part.idle
                    if (s != null) drawSp(canvas, sk, s, ctl, kc, 0f, 0f)
                }
            }
        } else {
            // Flat fallback: circle at (cx, cy) * h with radius hw * h.
            for ((i, ctl) in ctls.withIndex()) {
                if (!ctl.enabled) continue
                val cx = ctl.cx * h
                val cy = ctl.cy * h
                val r = ctl.hw * h
                val held = pressed.contains(i)
                fill.color = Color.argb(((if (held) 55 else 25) * aAll).toInt(), 255, 255, 255)
                canvas.drawCircle(cx, cy, r, fill)
                line.color = Color.argb((190f * aAll).toInt(), 255, 255, 255)
                line.strokeWidth = 2.5f
                canvas.drawCircle(cx, cy, r, line)
                text.color = Color.argb((220f * aAll).toInt(), 255, 255, 255)
                canvas.drawText(label(ctl.name), cx, cy + text.textSize / 3f, text)
            }
        }
    }

    /** Draws one sprite at the control's center plus its scaled design offset
     *  and the extra offset ([ox], [oy]). */
    private fun drawSp(canvas: Canvas, sk: Bitmap, s: Sp, c: PadControl, k: Float, ox: Float, oy: Float) {
        val dw = s.aw / themeScale * k
        val dh = s.ah / themeScale * k
        val dx = s.ox * k + ox
        val dy = s.oy * k + oy
        val l = c.cx * height + dx
        val t = c.cy * height + dy
        srcRect.set(s.ax, s.ay, s.ax + s.aw, s.ay + s.ah)
        dstRect.set(l, t, l + dw, t + dh)
        canvas.drawBitmap(sk, srcRect, dstRect, spPaint)
    }

    /** Bounding frame of every enabled control, edit mode only. Never filled. */
    private fun drawFrames(canvas: Canvas, ctls: List<PadControl>) {
        val h = height.toFloat()
        val t = maxOf(2f, h * 0.003f)
        line.color = Color.argb(90, 255, 255, 255)
        line.strokeWidth = t
        for (ctl in ctls) {
            if (!ctl.enabled) continue
            val cx = ctl.cx * h
            val cy = ctl.cy * h
            val hw = ctl.hw * h
            val hh = ctl.hh * h
            canvas.drawRect(cx - hw, cy - hh, cx + hw, cy + hh, line)
        }
    }

    companion object {
        const val KEY_SHOWN = "pad.shown"
        const val KEY_OPACITY = "pad.opacity"

        /** Prefix of the per-title set of disabled control names. */
        private const val KEY_HIDDEN = "pad.hidden"

        // Tap feedback pulse.
        private const val TAP_AMP = 140
        private const val TAP_MS = 14

        // Short labels for [label]; other names are drawn uppercased.
        private val LABELS = mapOf(
            "plus" to "+",
            "minus" to "−",
        )
    }
}
