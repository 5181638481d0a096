package com.nx.android.ui.game

import kotlin.math.atan2
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** Routes a frame's already-sampled pointers to the overlay controls.
 *  No Android types are used here; the caller hands the event facts in via [route].
 *
 *  A pointer that lands on an enabled control is dropped from the output (it
 *  drives pad state instead); an unclaimed pointer passes through at its raw
 *  frame position.
 *
 *  Holds are tracked per pointer id as a control index, and each frame every
 *  held pointer is evaluated against the current control list. */
class PadRouter {

    /**
     * A pointer's control is fixed at its down position and kept until it lifts, so sliding onto
     * another control never switches it; -1 marks a down that hit nothing.
     */
    private val held = HashMap<Int, Int>()          // pointer id -> control index
    private val pressed = LinkedHashSet<Int>()      // control indices currently held
    /**
     * Unlike the output axes, knob y keeps screen direction, so positive means below centre.
     */
    val knobs = FloatArray(4)                       // lx, ly, rx, ry  (-1f..1f)
    var buttons = 0L; private set
    var dpadDir = 0L; private set                   // d-pad direction bits of the last routed frame

    /** Control indices currently held. Returned as a read-only view, not a copy. */
    fun pressedControls(): Set<Int> = pressed

    // Menu drag. [menuDragged] = the finger has travelled past the slop, so its
    // lift does not count as a menu tap.
    var menuPointer = -1; private set
    var menuDragged = false; private set
    private var menuX0 = 0f
    private var menuY0 = 0f
    private var menuOffX = 0f
    private var menuOffY = 0f

    // Set when the menu control is lifted without having been dragged;
    // cleared by [takeMenuTap].
    var menuTapped = false; private set
    fun takeMenuTap(): Boolean {
        // Read-and-clear, so each tap is reported once.
        val t = menuTapped; menuTapped = false; return t
    }

    // Reused across frames; at most 16 unclaimed pointers are passed through.
    private val gids = IntArray(16)
    private val gxs = FloatArray(16)
    private val gys = FloatArray(16)
    private val knob = FloatArray(4)

    /** Classify the frame's pointers [0, n). Writes the unclaimed pointers into
     *  [out] (arrays reused) and updates the aggregate pad state read via
     *  [buttons] / [knobs] / [pressedControls]. [action]/[actionIndex] say which
     *  pointer the event is about; a lift releases that pointer's hold. [H] is
     *  the viewport height in px, the unit control geometry is scaled by. When
     *  no pointer is left over, [out] gets the shared EMPTY arrays; otherwise its
     *  arrays are reused when the count matches and reallocated when it doesn't. */
    fun route(
        action: Int,
        actionIndex: Int,
        ids: IntArray,
        xs: FloatArray,
        ys: FloatArray,
        n: Int,
        ctrls: List<PadControl>,
        H: Float,
        out: PadOutput,
    ) {
        // Any other action, such as ACTION_MOVE, changes no hold and only re-evaluates the
        // pointers.
        val isDown = action == ACTION_DOWN || action == ACTION_POINTER_DOWN
        val isUp = action == ACTION_UP || action == ACTION_POINTER_UP
        if (isDown) {
            val id = if (actionIndex < n) ids[actionIndex] else -1
            val x = if (actionIndex < n) xs[actionIndex] else 0f
            val y = if (actionIndex < n) ys[actionIndex] else 0f
            val c = PadHit.at(ctrls, x, y, H)
            held[id] = c
            if (c >= 0) {
                pressed.add(c)
                if (ctrls[c].isMenu) {
                    menuPointer = id
                    menuDragged = false
                    menuX0 = x; menuY0 = y
                    // Grab offset in px, so the control keeps its position relative to the finger
                    // while dragged.
                    menuOffX = ctrls[c].cx * H - x
                    menuOffY = ctrls[c].cy * H - y
                }
            }
        } else if (isUp) {
            val id = if (actionIndex < n) ids[actionIndex] else -1
            val c = held.remove(id) ?: -1
            // Another finger may still hold the same control.
            if (c >= 0 && c !in held.values) pressed.remove(c)
            if (id == menuPointer) {
                // The index is bounds-checked because the control list may have changed since the
                // down.
                if (c >= 0 && c < ctrls.size && ctrls[c].isMenu && !menuDragged) menuTapped = true
                menuPointer = -1
            }
        } else if (action == ACTION_CANCEL) {
            // A cancel passes no pointers through and zeroes every output field.
            release()
            out.buttons = 0L; out.lx = 0; out.ly = 0; out.rx = 0; out.ry = 0
            out.ids = PadOutput.EMPTY_IDS; out.xs = PadOutput.EMPTY_F; out.ys = PadOutput.EMPTY_F
            return
        }

        var btn = 0L
        var dpd = 0L
        var lx = 0; var ly = 0; var rx = 0; var ry = 0
        knob[0] = 0f; knob[1] = 0f; knob[2] = 0f; knob[3] = 0f
        var gn = 0
        for (i in 0 until n) {
            if (isUp && i == actionIndex) continue       // the lifted pointer is gone
            val id = ids[i]; val x = xs[i]; val y = ys[i]
            val c = held[id] ?: -1
            // An unclaimed pointer, a disabled control, or an index past a shrunk list passes the
            // pointer through; beyond 16, extra pointers are dropped.
            if (c < 0 || c >= ctrls.size || !ctrls[c].enabled) {
                if (gn < 16) { gids[gn] = id; gxs[gn] = x; gys[gn] = y; gn++ }
                continue
            }
            val k = ctrls[c]
            if (k.isMenu) continue                       // tap, no game bit
            // Offsets are in half-widths, so a finger on the control's edge gives m = 1.
            val hw = k.hw * H
            val dx = (x - k.cx * H) / hw
            val dy = (y - k.cy * H) / hw                 // screen y grows downward
            val m = sqrt(dx * dx + dy * dy)
            // A held button stays set wherever the finger moves.
            if (k.kind == "button") {
                btn = btn or k.btn
            } else if (k.isDpad) {
                // Dead zone is the inner quarter of the half-width.
                if (m > 0.25f) {
                    // Snap the angle to one of 8 directions.
                    val d = DPAD_DIRS[(atan2(dy, dx) / (Math.PI / 4)).roundToInt() and 7]
                    btn = btn or d; dpd = dpd or d
                }
            } else {
                var nx = dx; var ny = dy
                // Example: dx=3, dy=4 gives m=5 and (0.6, 0.8).
                if (m > 1f) { nx /= m; ny /= m }         // clamp to the unit circle (keep angle)
                // Any stick other than "stick_r" drives the left slot; with two pointers on one
                // stick, the later index wins.
                val s = if (k.name == "stick_r") 1 else 0
                knob[s * 2] = nx; knob[s * 2 + 1] = ny
                // toInt truncates toward zero: 0.6 gives 19660, and ny=0.8 gives ay=-26213.
                val ax = (nx * STICK_MAX).toInt(); val ay = (-ny * STICK_MAX).toInt()
                if (s == 1) { rx = ax; ry = ay } else { lx = ax; ly = ay }
            }
        }
        buttons = btn; dpadDir = dpd
        knobs[0] = knob[0]; knobs[1] = knob[1]; knobs[2] = knob[2]; knobs[3] = knob[3]
        out.buttons = btn; out.lx = lx; out.ly = ly; out.rx = rx; out.ry = ry
        if (gn == 0) {
            out.ids = PadOutput.EMPTY_IDS; out.xs = PadOutput.EMPTY_F; out.ys = PadOutput.EMPTY_F
        } else {
            // Same-size arrays are overwritten in place, so their contents are valid only until
            // the next route.
            if (out.ids.size != gn) {
                out.ids = IntArray(gn); out.xs = FloatArray(gn); out.ys = FloatArray(gn)
            }
            gids.copyInto(out.ids, 0, 0, gn); gxs.copyInto(out.xs, 0, 0, gn); gys.copyInto(out.ys, 0, 0, gn)
        }
    }

    /** `true` once the menu pointer has moved past the drag slop (and from then
     *  on until it lifts); `false` while no menu pointer is down or it is still
     *  within the slop. */
    fun menuMoved(x: Float, y: Float, H: Float): Boolean {
        if (menuPointer < 0) return false
        val dx = x - menuX0; val dy = y - menuY0
        // Example: H=1080 gives a slop of 21.6 px; once passed, it stays dragged until the next
        // menu down.
        if (!menuDragged && sqrt(dx * dx + dy * dy) < DRAG_SLOP * H) return false
        menuDragged = true; return true
    }

    /** Normalized centre the menu would be dropped at for the live drag: the
     *  finger position plus the grab offset, clamped so the control stays
     *  on-screen. */
    fun menuPosition(x: Float, y: Float, ctl: PadControl, W: Float, H: Float):
        Pair<Float, Float> {
        val px = dragPos(menuOffX + x, ctl.hw * H, W)
        val py = dragPos(menuOffY + y, ctl.hh * H, H)
        return Pair(px / W, py / H)
    }

    /** Keep a control of [half]-extent (px) on-screen within [extent]. */
    fun dragPos(p: Float, half: Float, extent: Float) = padDragPos(p, half, extent)

    /** Drop every hold and the menu drag, and zero the button, d-pad and knob state.
     *  Called on ACTION_CANCEL. */
    fun release() {
        held.clear(); pressed.clear()
        menuPointer = -1; menuDragged = false
        buttons = 0L; dpadDir = 0L
        knobs[0] = 0f; knobs[1] = 0f; knobs[2] = 0f; knobs[3] = 0f
    }

    companion object {
        const val STICK_MAX = 32767
        const val DRAG_SLOP = 0.02f
        // Counter-clockwise on screen from right: R, R+D, D, D+L, L, L+U, U, U+R.
        private val DPAD_DIRS = longArrayOf(
            16384L, 49152L, 32768L, 36864L, 4096L, 12288L, 8192L, 24576L,
        )
        val DPAD_BITS: Map<String, Long> = mapOf("right" to 16384L, "down" to 32768L,
            "left" to 4096L, "up" to 8192L)
        /**
         * These values match MotionEvent's masked action codes.
         */
        const val ACTION_DOWN = 0; const val ACTION_UP = 1; const val ACTION_MOVE = 2
        const val ACTION_CANCEL = 3; const val ACTION_POINTER_DOWN = 5; const val ACTION_POINTER_UP = 6
    }
}
