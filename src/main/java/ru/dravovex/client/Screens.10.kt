package ru.dravovex.client

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun SettingsTab(vm: MainVm, act: MainActivity, onServer: () -> Unit) {
    val me by vm.me.collectAsState()
    vm.proto.collectAsState()
    val autoConnect by vm.autoConnectOn.collectAsState()
    val reconnectOn by vm.reconnectOn.collectAsState()
    vm.autoSwitchOn.collectAsState()
    val mode by vm.serverMode.collectAsState()
    // This uses remember, not rememberSaveable, so an open logout dialog is lost if the activity
    // is recreated.
    var showLogoutDialog by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.height(56.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Heading("Настройки")
        }
        SectionTitle("Подключение")
        Card {
            // CompositionLocal values can only be read during composition, so the context is
            // captured here for use inside the switch callback.
            val context = LocalContext.current
            ItemRow(
                title = "Раздельное туннелирование",
                value = if (vm.store.splitMode == SplitMode.ALL) null else tunnelLabel(vm.store),
                link = true,
                onClick = { vm.openSplit() },
                content = {
                    Switch(
                        checked = vm.store.splitMode != SplitMode.ALL,
                        onCheckedChange = { vm.setSplitEnabled(context, it) }
                    )
                }
            )
            ItemRow(
                title = "Автоподключение при запуске",
                onClick = { vm.setAutoConnect(!autoConnect) },
                content = {
                    Switch(checked = autoConnect, onCheckedChange = { vm.setAutoConnect(it) })
                }
            )
            ItemRow(
                title = "Переподключаться при обрыве",
                onClick = { vm.setReconnect(!reconnectOn) },
                content = {
                    Switch(checked = reconnectOn, onCheckedChange = { vm.setReconnect(it) })
                }
            )
            ItemRow(
                title = "Резервный сервер",
                value = if (mode == ServerMode.AUTO) "Авто" else mode.title,
                onClick = onServer
            )
        }

        SectionTitle("Аккаунт")
        Card {
            // The email row is blank while me is null.
            CardRow(link = true, content = { Text(me?.email ?: "") })
            // Once Telegram is linked, the row is informational only: no arrow, no click.
            val linked = me?.telegram == true
            val tgLinking by vm.tgLinking.collectAsState()
            ItemRow(
                title = "Telegram",
                value = when {
                    linked -> "привязан ✓"
                    tgLinking -> "ждём подтверждения…"
                    else -> "привязать"
                },
                arrow = if (linked) null else "›",
                onClick = if (linked) null else {
                    { vm.linkTelegram() }
                }
            )
            ItemRow(
                title = "Личный кабинет на сайте",
                arrow = "↗",
                onClick = { act.openCabinet() }
            )
            // Logout is never called directly; it must be confirmed in the dialog below.
            ItemRow(
                title = "Выйти",
                color = bad,
                arrow = null,
                onClick = { showLogoutDialog = true }
            )
        }

        SectionTitle("О приложении")
        Card {
            CardRow(link = true, onClick = { vm.openAbout() }, content = { Text("Версия приложения") })
            ItemRow(
                title = "Журнал подключения",
                onClick = { vm.openLog() }
            )
        }

        // Bottom gap so the last card isn't flush with the end of the scroll.
        Spacer(Modifier.height(24.dp))
    }

    if (showLogoutDialog) {
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    showLogoutDialog = false
                    vm.logout()
                }) { Text("Выйти") }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutDialog = false }) { Text("Отмена") }
            },
            title = { Text("Выход") },
            text = { Text("Выйти из аккаунта?") },
            containerColor = cardBg
        )
    }
}
