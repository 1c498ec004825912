/*
 * Provides a Compose signature pad that records finger drags into a shared SignatureState and
 * redraws them as black line segments. Drag callbacks append positions to state.points. A null is
 * appended at each drag end or cancel, so separate strokes stay apart. The Canvas reads the same
 * snapshot list, so each append triggers a redraw.
 */
package com.ixvolix.cargo.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

/**
 * Remembered so the same SignatureState, with its strokes, survives recomposition of the caller.
 */
@Composable
fun rememberSignatureState(): SignatureState = remember { SignatureState() }

@Composable
fun SignaturePad(state: SignatureState, modifier: Modifier = Modifier) {
    Column {
        Box(
            modifier = modifier
                .fillMaxWidth()
                .height(150.dp)
                .background(Color.White, RoundedCornerShape(10.dp))
        ) {
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) {
                        // The input area's pixel size is copied into the state so
                        // SignatureState.toBitmap draws in the same coordinate space as the
                        // recorded offsets.
                        state.width = size.width
                        state.height = size.height
                        // Drag start adds a stroke's first point. End and cancel add a null
                        // separator, so the next stroke is not joined to this one.
                        detectDragGestures(
                            onDragStart = { state.points.add(it) },
                            onDragEnd = { state.points.add(null) },
                            onDragCancel = { state.points.add(null) },
                            onDrag = { change, _ ->
                                change.consume()
                                state.points.add(change.position)
                            }
                        )
                    }
            ) {
                // prev resets at each null, so no segment crosses a pen-up gap; for example, [a,
                // b, null, c] draws only a–b.
                var prev: Offset? = null
                for (p in state.points) {
                    if (p == null) { prev = null; continue }
                    if (prev != null) {
                        drawLine(Color.Black, prev, p, strokeWidth = 5f, cap = StrokeCap.Round)
                    }
                    prev = p
                }
            }
        }
        // Clearing the shared list empties the pad and any later render.
        TextButton(onClick = state::clear) { Text("Clear") }
    }
}
