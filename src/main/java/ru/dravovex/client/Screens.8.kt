package ru.dravovex.client

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Sparkline chart of recent combined download and upload speeds.
// It draws the speed curve and its filled area on a canvas, then places two
// small labels in a row beneath it.
@Composable
fun Sparkline(data: List<Speed>) {
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .padding(top = 6.dp)
    ) {
        val w = size.width
        val h = size.height
        // Baseline — draw first so everything else paints on top
        drawLine(line, Offset(0f, h - 0.5f), Offset(w, h - 0.5f), strokeWidth = 1f)
        if (data.size < 2) return@Canvas

        // The 64 KiB floor keeps near-idle traffic from filling the full height.
        val peak = data.maxOf { it.rx + it.tx }.coerceAtLeast(65_536L).toFloat()
        val n = 60
        val step = w / (n - 1)
        // Right-aligns the curve so the newest sample lands at x = w; with w = 590 and 11 samples,
        // step = 10 and the curve starts at 490. More than 60 samples start left of the canvas.
        val startIdx = w - (data.size - 1) * step
        // From here `line` names the curve path, not the baseline colour.
        val line = Path()
        data.forEachIndexed { i, s ->
            val x = startIdx + i * step
            // Zero maps to h - 1 and the peak to 3 px below the top.
            val y = h - 1 - ((s.rx + s.tx) / peak * (h - 4))
            if (i == 0) line.moveTo(x, y) else line.lineTo(x, y)
        }
        // Fill under the curve
        val fill = Path().apply {
            addPath(line)
            // Closing along the bottom edge relies on the last point sitting at x = w.
            lineTo(w, h)
            lineTo(startIdx, h)
            close()
        }
        drawPath(fill, ok.copy(alpha = 0.07f))
        drawPath(
            line, ok,
            style = Stroke(width = 1.4.dp.toPx(), join = StrokeJoin.Round)
        )
    }

    Row(modifier = Modifier.fillMaxWidth().padding(top = 3.dp), verticalAlignment = Alignment.Top) {
        MonoText("−60 с", modifier = Modifier.weight(1f), color = dim, fontSize = 10.sp)
        MonoText("сейчас", color = dim, fontSize = 10.sp)
    }
}
