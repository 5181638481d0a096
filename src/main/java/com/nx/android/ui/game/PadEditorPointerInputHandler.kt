/*
 * Turns pointer gestures on the editor surface into control edits. Each gesture hit-tests its
 * first touch with PadHit. If the pointer then travels farther than the slop, the gesture moves
 * that control and streams clamped positions. Otherwise it counts as a tap and selects the
 * control. All positions are in surface-height units, so x and y share one scale.
 */
package com.nx.android.ui.game

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pointer handling for the editor canvas, active only while no dialog and no control list is shown.
 * A tap on a control opens its dialog (via [dialogCtl]); a drag past the slop moves it and reports the drop.
 */
internal class PadEditorPointerInputHandler(
    private val dialogCtl: MutableIntState,
    private val showControls: MutableState<Boolean>,
    private val controls: () -> List<PadControl>,
    private val onDrag: (id: Int, cx: Float, cy: Float) -> Unit,
    private val onDrop: (id: Int, cx: Float, cy: Float) -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Any index of 0 or above means a dialog is open, so no gesture loop starts.
        if (dialogCtl.intValue >= 0) return
        if (showControls.value) return

        awaitEachGesture {
            // The list is read fresh for each gesture, so earlier drags are seen and c indexes
            // this exact list.
            val ctrls = controls()
            val down = awaitFirstDown(requireUnconsumed = false)
            val H = size.height.toFloat()
            val W = size.width.toFloat()
            val c = PadHit.at(ctrls, down.position.x, down.position.y, H)
            if (c < 0) return@awaitEachGesture
            val ctl = ctrls[c]
            // This is the pixel offset from the touch to the control centre, so the control keeps
            // its grab point instead of snapping its centre under the finger. For example, with
            // H=1000 and cx=0.5 the centre is at 500; a touch at 480 gives offX=20.
            val offX = ctl.cx * H - down.position.x
            val offY = ctl.cy * H - down.position.y
            // Because x is in height units, the horizontal extent is W/H, about 1.78 for
            // 1920x1080.
            val aspect = if (H > 0f) W / H else 1f
            var dragging = false
            // Movement threshold relative to the surface height.
            val slop = DRAG_SLOP * H
            var cx = ctl.cx
            var cy = ctl.cy

            while (true) {
                val event = awaitPointerEvent()
                // The loop ends once no pointer is pressed, i.e. on lift.
                val p = event.changes.firstOrNull { it.pressed } ?: break
                val dx = p.position.x - down.position.x
                val dy = p.position.y - down.position.y
                // Once the slop is crossed, dragging stays on even if the pointer comes back.
                if (!dragging && (dx * dx + dy * dy) > slop * slop) dragging = true
                if (!dragging) continue
                // With H=1000, a pointer at 900 and offX=20, this gives 0.92 before clamping keeps
                // the full shape inside.
                cx = padDragPos((p.position.x + offX) / H, ctl.hw, aspect)
                cy = padDragPos((p.position.y + offY) / H, ctl.hh, 1f)
                onDrag(c, cx, cy)
                // Consuming the changes keeps other handlers from acting on the drag.
                event.changes.forEach { it.consume() }
            }
            // A gesture that never passed the slop stores c, which also makes this handler return
            // early on its next start.
            if (dragging) onDrop(c, cx, cy) else dialogCtl.intValue = c
        }
    }
}
