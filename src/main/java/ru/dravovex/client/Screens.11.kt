package ru.dravovex.client

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Диалог выбора режима сервера: карточка с вариантами и список адресов серверов.
 */
@Composable
fun ServerDialog(vm: MainVm, onClose: () -> Unit) {
    val mode by vm.serverMode.collectAsState()
    AlertDialog(onDismissRequest = onClose, confirmButton = { TextButton(onClick = onClose) { Text("Понятно") } },
        title = { Text("Автовыбор / резерв", fontWeight = FontWeight.Bold) },
        text = {
            Column {
                Card {
                    // Tapping a row applies that mode and closes the dialog at once, so the
                    // confirm button only dismisses without changing anything.
                    ServerMode.entries.forEach { m ->
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { vm.setServerMode(m); onClose() }) {
                            // Only the entry equal to the collected mode is marked, so at most one
                            // row shows as selected.
                            Radio(mode == m)
                            Spacer(Modifier.width(10.dp))
                            // Shows the enum constant's name as it is, with no separate label.
                            Text(m.name)
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                // With an empty address list this shows only the prefix.
                Text("Адреса: " + Servers.ips.joinToString(" · "), color = dim, fontSize = 11.5.sp)
            }
        }, containerColor = cardBg)
}

@Composable fun Radio(on: Boolean) {
    Box(Modifier.size(18.dp).border(1.5.dp, if (on) ok else dim, CircleShape), contentAlignment = Alignment.Center) {
        // The inner dot is drawn only when selected; otherwise just the dim ring shows.
        if (on) Box(Modifier.size(8.dp).clip(CircleShape).background(ok))
    }
}
