/*
 * Draws the content of a subscription card row: a coloured dot, a text column that takes up the
 * leftover width, and a call-to-action label in the same colour. The wording depends on
 * dev.active: "ends" with days left for an active device, or "ended" with a start date for an
 * inactive one.
 */
package ru.dravovex.client

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ConnectTabCardRow(private val c: Color, private val dev: Device, private val left: Long?) {
    @Composable
    operator fun invoke(cardRow: RowScope) {
        Dot(c)
        Spacer(Modifier.width(12.dp))
        // Modifier.weight exists only inside RowScope, so with(cardRow) is needed here. The column
        // then fills the space between the dot and the label.
        Column(with(cardRow) { Modifier.weight(1f) }) {
            Text(if (dev.active) "Подписка заканчивается" else "Подписка закончилась", color = fg,
                fontSize = 14.sp, fontWeight = FontWeight.Medium)
            dev.expiresAt?.let { ex ->
                val text = if (dev.active) "Осталось ${left!!} ${dayWord(left)} · до " else "С "
                Text(text + dateShort(ex), color = muted, fontSize = 12.5.sp)
            }
        }
        val accentTxt = if (dev.active) "Продлить ›" else "Оплатить ›"
        Text(accentTxt, color = c, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
    }
}
