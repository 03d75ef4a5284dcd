package ru.dravovex.client

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shows Journal.lines full-screen. The header's back action calls vm.back().
 */
@Composable
fun LogScreen(vm: MainVm) {
    val lines by Journal.lines.collectAsState()
    val ctx = LocalContext.current
    val listState = rememberLazyListState()
    // Keep the newest line in view.
    LaunchedEffect(lines.size) { if (lines.isNotEmpty()) listState.scrollToItem(lines.size - 1) }
    Column(Modifier.fillMaxSize()) {
        SubHeader("Журнал") { vm.back() }
        // weight(1f) gives the card whatever height the header and button row leave, which keeps
        // the buttons at the bottom.
        Card(Modifier.padding(horizontal = 20.dp).weight(1f)) {
            if (lines.isEmpty()) Text("Пока пусто", Modifier.padding(16.dp), color = Dim)
            LazyColumn(
                Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 10.dp),
                state = listState
            ) {
                // The first matching rule sets the colour, so a line with both an error word and
                // an arrow shows red. Matching is case-sensitive, so "Error" falls through.
                items(lines) { line ->
                    val c = when {
                        "ошибка" in line || "упал" in line || "error" in line -> Color(0xFFFF6B6B)
                        "→" in line -> Color(0xFF8FB3FF)
                        "Pride" in line || "Готов" in line || "старт" in line -> Color(0xFFC8FFD4)
                        else -> Muted
                    }
                    Text(
                        line, modifier = Modifier.padding(bottom = 4.dp), fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace, color = c
                    )
                }
            }
        }
        Row(Modifier.padding(20.dp).navigationBarsPadding()) {
            GhostButton("Копировать", Modifier.weight(1f)) {
                // Copies the lines as last collected here, joined one per line.
                ctx.getSystemService(ClipboardManager::class.java)
                    .setPrimaryClip(ClipData.newPlainText("Журнал Pride VPN", lines.joinToString("\n")))
            }
            Spacer(Modifier.width(10.dp))
            // Clearing changes lines.size, so the scroll effect runs again but skips scrolling on
            // the empty list.
            GhostButton("Очистить", Modifier.weight(1f), accent = Muted) { Journal.clear() }
        }
    }
}
