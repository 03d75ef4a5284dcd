package ru.dravovex.client

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp

@Composable
fun PowerButton(state: VpnState, onClick: () -> Unit) {
    val isUp = state is VpnState.Up
    val isConnecting = state is VpnState.Connecting
    // Ring colour: green when up, muted while connecting, plain line colour when idle.
    val ring by animateColorAsState(
        if (isUp) ok else if (isConnecting) muted else line, label = "ring")
    val inner by animateColorAsState(if (isUp) okBg else cardBg, label = "inner")
    val iconTint by animateColorAsState(
        if (isUp) ok else if (isConnecting) fg else muted, label = "icon")
    // Gentle pulse while tunnel is up or connecting.
    val transition = rememberInfiniteTransition(label = "p")
    // The infinite transition always runs, but the scale below uses it only when up or connecting.
    // It swings 1 → 1.04 → 1, taking 700 ms per leg while connecting and 2600 ms otherwise.
    val pulse by transition.animateFloat(
        1f, 1.04f,
        infiniteRepeatable(tween(if (isConnecting) 700 else 2600), RepeatMode.Reverse), label = "k")

    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The aura radius is half of 188dp plus 8dp, so 102dp. It draws past the 188dp bounds.
        Box(
            Modifier
                .size(188.dp)
                .scale(if (isUp || isConnecting) pulse else 1f)
                .drawBehind {
                    // Soft green aura only when up.
                    if (isUp) drawCircle(ok.copy(alpha = 0.06f),
                        radius = size.minDimension / 2 + 8.dp.toPx())
                }
                .border(1.5.dp, ring, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // The 150dp face leaves a 19dp gap each side inside the ring. Clipping before
            // clickable keeps the touch target and ripple round.
            Box(
                Modifier
                    .size(150.dp)
                    .clip(CircleShape)
                    .background(inner)
                    .border(1.dp, if (isUp) ok.copy(alpha = 0.35f) else line2, CircleShape)
                    .clickable(onClick = onClick),
                contentAlignment = Alignment.Center,
            ) {
                // Power glyph.
                Canvas(Modifier.size(44.dp)) {
                    // The canvas is square, so width alone sets the geometry. The arc box spans
                    // 0.19w + 0.62w + 0.19w, so it is centred. A 290° sweep from -55° leaves a 70°
                    // gap centred on straight up.
                    val w = size.width
                    val stroke = w * 0.07f
                    drawArc(
                        iconTint,
                        startAngle = -55f, sweepAngle = 290f, useCenter = false,
                        topLeft = Offset(w * 0.19f, w * 0.19f),
                        size = Size(w * 0.62f, w * 0.62f),
                        style = androidx.compose.ui.graphics.drawscope.Stroke(
                            width = stroke, cap = androidx.compose.ui.graphics.StrokeCap.Round),
                    )
                    // The stem runs through the arc's top gap. The stroke is 0.07w, about 3dp at
                    // 44dp.
                    drawLine(iconTint,
                        start = Offset(w / 2f, w * 0.12f),
                        end = Offset(w / 2f, w * 0.46f),
                        strokeWidth = stroke,
                        cap = androidx.compose.ui.graphics.StrokeCap.Round)
                }
            }
        }
    }
}
