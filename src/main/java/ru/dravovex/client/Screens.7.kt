package ru.dravovex.client

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TrafficCard(up: VpnState.Up, speed: Speed?) {
    Card {
        Row {
            // The divider goes before the second entry only.
            listOf(Triple("↓ Принято", up.rx, speed?.rx), Triple("↑ Отправлено", up.tx, speed?.tx))
                .forEachIndexed { i, (l, b, s) ->
                    if (i == 1) Box(Modifier.width(1.dp).height(52.dp).background(line2))
                    Column(Modifier.weight(1f).padding(horizontal = 16.dp, vertical = 8.dp)) {
                        Cap(l)
                        val (n, u) = bytes(b)
                        Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.Bottom) {
                            MonoText(n, fontSize = 17.sp)
                            MonoText(" $u", Modifier.padding(bottom = 2.dp), color = muted, fontSize = 12.sp)
                        }
                        // A null speed shows as a zero rate.
                        MonoText(rate(s ?: 0L), Modifier.padding(top = 1.dp), color = muted, fontSize = 11.5.sp)
                    }
                }
        }
    }
}

private fun tail(s: String, max: Int): String {
    val t = s.trim()
    if (t.isEmpty()) return "нет вывода"
    // Only the last 40 lines are kept.
    val lines = t.lines().takeLast(40)
    // Reversed so the newest line comes first, which means the character limit keeps the most
    // recent output.
    val out = lines.asReversed().joinToString("\n") { it.trim() }
    // The result can be max + 1 characters long because of the ellipsis.
    return if (out.length > max) out.take(max) + "…" else out
}
