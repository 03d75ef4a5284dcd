/*
 * Strokes the icon in the muted colour, scaling every coordinate from the canvas width alone.
 */
package ru.dravovex.client

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/** Draws the top bar's circular-arrow icon: an open arc with an arrow head at the top right. */
internal object TopBarIconDrawer : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        val side = scope.size.width
        // Stroke is 7% of width: a 24 px canvas gives about 1.7 px.
        val stroke = side * 0.07f
        val topStart = side * 0.2f
        val topArcSize = side * 0.6f
        // Starting at -30° and sweeping 300° leaves a 60° gap from -90° to -30°, at the upper
        // right.
        scope.drawArc(
            color = muted,
            startAngle = -30f,
            sweepAngle = 300f,
            useCenter = false,
            topLeft = Offset(topStart, topStart),
            size = Size(topArcSize, topArcSize),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
        // Two segments meet at the corner (0.86, 0.34) of the side, forming the arrow head.
        val markerPath = Path().apply {
            moveTo(side * 0.86f, side * 0.12f)
            lineTo(side * 0.86f, side * 0.34f)
            lineTo(side * 0.64f, side * 0.34f)
        }
        scope.drawPath(
            path = markerPath,
            color = muted,
            style = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}
