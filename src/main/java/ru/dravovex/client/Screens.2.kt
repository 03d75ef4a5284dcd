package ru.dravovex.client

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay

// ————— main —————
@Composable
fun MainScreen(vm: MainVm, act: MainActivity, update: UpdateState, onUpdate: () -> Unit) {
    val tab by vm.tab.collectAsState()
    // Both the connect and settings tabs open the same server dialog through this flag.
    var serverDlg by remember { mutableStateOf(false) }
    // Keyed on Unit, so the loop starts once and stops when the screen leaves composition; the
    // first refresh waits a full delay.
    LaunchedEffect(Unit) { while (true) { delay(600_000); vm.refresh() } }   // авто-обновление раз в 10 мин
    Column(Modifier.fillMaxSize()) {
        // Weight gives tab content all height left above the tab bar.
        Box(Modifier.weight(1f).statusBarsPadding()) {
            when (tab) {
                Tab.CONNECT  -> ConnectTab(vm, act, update, onUpdate) { serverDlg = true }
                Tab.PLAN     -> PlanTab(vm)
                Tab.SETTINGS -> SettingsTab(vm, act) { serverDlg = true }
            }
        }
        TabBar(tab) { vm.tab.value = it }
    }
    if (serverDlg) ServerDialog(vm) { serverDlg = false }
}
