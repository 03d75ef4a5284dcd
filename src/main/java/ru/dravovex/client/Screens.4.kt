package ru.dravovex.client

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Контурные иконки табов: кнопка питания, карточка тарифа, ползунки настроек.
private fun DrawScope.tabIcon(t: Tab, c: Color) {
    // Every coordinate is a fraction of the width, so the icon assumes a square canvas.
    val s = size.width
    // The stroke is 7% of the width, so a 22dp icon gets about a 1.5dp line.
    val sw = s * 0.07f
    fun ln(x1: Float, y1: Float, x2: Float, y2: Float) = drawLine(
        c, Offset(x1, y1), Offset(x2, y2), sw, StrokeCap.Round,
    )
    val style = Stroke(sw, cap = StrokeCap.Round)
    when (t) {
        Tab.CONNECT -> {
            drawCircle(c, s * 0.34f, style = style)
            ln(s / 2, s * 0.32f, s / 2, s * 0.50f)
        }
        Tab.PLAN -> {
            drawRoundRect(
                c,
                topLeft = Offset(s * 0.15f, s * 0.25f),
                size = Size(s * 0.70f, s * 0.50f),
                cornerRadius = CornerRadius(s * 0.08f),
                style = style,
            )
            // The default butt cap keeps this stripe ending flush with the card's sides at 0.15
            // and 0.85.
            drawLine(c, Offset(s * 0.15f, s * 0.42f), Offset(s * 0.85f, s * 0.42f), sw)
        }
        Tab.SETTINGS -> {
            // The knob at x=0.667 with radius 0.08 spans 0.587–0.747, so the bar breaks at 0.58
            // and 0.75 around it.
            ln(s * 0.17f, s * 0.30f, s * 0.58f, s * 0.30f)
            ln(s * 0.75f, s * 0.30f, s * 0.83f, s * 0.30f)
            drawCircle(c, s * 0.08f, Offset(s * 0.667f, s * 0.30f), style = style)
            ln(s * 0.17f, s * 0.70f, s * 0.25f, s * 0.70f)
            ln(s * 0.42f, s * 0.70f, s * 0.83f, s * 0.70f)
            // This mirrors the top slider: the knob spans 0.253–0.413, so the bar breaks at 0.25
            // and 0.42.
            drawCircle(c, s * 0.08f, Offset(s * 0.333f, s * 0.70f), style = style)
        }
    }
}

@Composable
fun TopBar(vm: MainVm) {
    val loading by vm.loading.collectAsState()
    Row(
        Modifier
            .fillMaxWidth()
            .height(56.dp)
            .padding(start = 20.dp, end = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Logo(22)
        Spacer(Modifier.width(10.dp))
        Heading("Pride VPN", Modifier.weight(1f), size = 14.sp)
        // 44dp зона нажатия по центру 22dp-иконки.
        Box(
            Modifier.size(44.dp).clip(CircleShape).clickable { vm.refresh() },
            contentAlignment = Alignment.Center,
        ) {
            // Taps still call vm.refresh() while the spinner shows.
            if (loading) CircularProgressIndicator(
                Modifier.size(18.dp), color = muted, strokeWidth = 1.5.dp,
            )
            else Canvas(Modifier.size(22.dp)) {
                val w = size.width
                // The arc runs from 30° to 330° clockwise from 3 o'clock, leaving a 60° gap
                // centred on the right.
                drawArc(
                    muted, 30f, 300f, false,
                    topLeft = Offset(w * 0.18f, w * 0.18f),
                    size = Size(w * 0.64f, w * 0.64f),
                    style = Stroke(w * 0.10f, cap = StrokeCap.Round),
                )
                drawLine(
                    muted,
                    Offset(w * 0.5f, w * 0.08f),
                    Offset(w * 0.5f, w * 0.42f),
                    w * 0.10f,
                    StrokeCap.Round,
                )
            }
        }
    }
}
