package ru.dravovex.client

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@Composable
fun ConnectTab(vm: MainVm, act: MainActivity, update: UpdateState, onUpdate: () -> Unit, onServer: () -> Unit) {
    val me by vm.me.collectAsState()
    val vpn by Tunnel.state.collectAsState()
    val stuck by Tunnel.stuck.collectAsState()
    val speeds by Tunnel.speed.collectAsState()
    val ping by Tunnel.latency.collectAsState()
    val payment by vm.payment.collectAsState()
    val proto by vm.proto.collectAsState()
    val mode by vm.serverMode.collectAsState()

    val device = vm.currentDevice(me)
    val up = vpn as? VpnState.Up
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // таймер времени работы туннеля — перезапускается при смене состояния
    LaunchedEffect(up != null) {
        while (up != null) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }

    val user = me
    // Null when device or user is missing, or when daysLeft gives none. The summary below shows an
    // active device with null as open-ended.
    val left = if (device != null && user != null) daysLeft(device, user.now) else null
    val scroll = rememberScrollState()

    Column(Modifier.fillMaxSize().verticalScroll(scroll)) {
        TopBar(vm)

        Column(Modifier.padding(horizontal = 20.dp)) {
            // плашка об обновлении
            if (update is UpdateState.Available || update is UpdateState.Downloading) {
                Spacer(Modifier.height(8.dp))
                UpdateBanner(update, onUpdate) { vm.dismissUpdate() }
            }
            Spacer(Modifier.height(24.dp))

            // большая кнопка подключения
            PowerButton(vpn) {
                // Only Down and Failed start a connection. Any other state, including Connecting,
                // disconnects, so tapping during connection cancels it.
                when (vpn) {
                    is VpnState.Down, is VpnState.Failed -> act.connect()
                    else -> Tunnel.disconnect(act)
                }
            }

            Spacer(Modifier.height(24.dp))

            // центр: статус подключения в зоне фиксированной высоты
            Box(Modifier.fillMaxWidth().height(76.dp), contentAlignment = Alignment.TopStart) {
                // Any state not listed leaves the fixed-height zone blank, so content below keeps
                // its position.
                when (val v = vpn) {
                    is VpnState.Up -> Column(Modifier.fillMaxWidth()) {
                        Heading("Защищено", Modifier.fillMaxWidth(), ok, align = TextAlign.Center)
                        // Long division truncates, so 61_500 ms gives 61 s. The clamp covers
                        // `since` being newer than the last tick of `now`. For example, -1_500 ms
                        // would give -1 and is shown as 0.
                        MonoText(
                            hms(((now - v.since) / 1000).coerceAtLeast(0)),
                            Modifier.fillMaxWidth().padding(top = 8.dp), s = 26.sp, w = FontWeight.Medium,
                            align = TextAlign.Center,
                        )
                    }
                    is VpnState.Connecting -> Column(Modifier.fillMaxWidth()) {
                        Heading("Подключение…", Modifier.fillMaxWidth(), muted, align = TextAlign.Center)
                        v.proto?.let { Center(if (v.auto) "Автоперебор: пробуем ${it.title}" else it.title, if (v.auto) warn else dim) }
                        v.server?.let { Center(it, dim, mono = true) }
                    }
                    is VpnState.Failed -> Column(Modifier.fillMaxWidth()) {
                        Heading("Не подключено", Modifier.fillMaxWidth(), align = TextAlign.Center)
                        Center(v.msg, bad)
                    }
                    is VpnState.Down -> Column(Modifier.fillMaxWidth()) {
                        Heading("Не подключено", Modifier.fillMaxWidth(), align = TextAlign.Center)
                        Center("Нажмите, чтобы включить", muted)
                    }
                    else -> {}
                }
            }

            // «завис» — только пока не Down
            if (stuck && vpn !is VpnState.Down) {
                Center("Сервер не отвечает. Проверьте интернет.", warn)
            }

            // напоминание о продлении или истёкшей подписке
            if (device != null && user != null && (!device.active || (left != null && left <= 3))) {
                Spacer(Modifier.height(14.dp))
                val c = if (device.active) warn else bad
                Card(bc = c.copy(alpha = 0.45f)) {
                    CardRow(true, { vm.tab.value = Tab.PLAN }) {
                        if (!device.active) Dot(c, sz = 8)
                        Column(Modifier.weight(1f)) {
                            Text(if (device.active) "Скоро кончится подписка" else "Подписка истекла",
                                color = c, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                            // On an active device this card only appears with a non-null `left`,
                            // so the fallback text is reached only for an expired subscription.
                            val txt = if (device.active && left != null) "Осталось $left ${dayWord(left)}"
                                      else "Нажмите «Продлить», чтобы оформить тариф"
                            Text(txt, color = muted, fontSize = 11.5.sp)
                        }
                        Text("Продлить  ›", color = c, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }

            // незавершённый платёж
            if (payment != null) {
                Spacer(Modifier.height(14.dp))
                PaymentCard(vm::reopenPayment, vm::cancelPayment)
            }

            // Less space while connected, since the traffic card follows the passport.
            Spacer(Modifier.height(if (up != null) 12.dp else 40.dp))

            // паспорт
            Card {
                val gap = if (up != null) 11.dp else 14.dp
                // While up, shows the protocol actually in use. If it differs from the selected
                // one, auto-selection picked it.
                val shownProto = (up?.proto) ?: proto
                KvRow("Протокол", shownProto.title + if (up != null && up.proto != proto) " (автоперебор)" else "", first = true, gap = gap)
                if (up != null) {
                    // A reserve server is tinted with the warning colour.
                    KvRow("Сервер", up.server + (if (up.reserve) " · резерв" else " · RU"), mono = true,
                        fg = if (up.reserve) warn else fg, onClick = onServer, gap = gap)
                    // No latency measured yet is shown as a dash.
                    KvRow("Задержка", ping?.let { "$it мс" } ?: "—", mono = true,
                        dot = latencyColor(ping), gap = gap)
                } else {
                    KvRow("Сервер", when (mode) {
                        ServerMode.AUTO -> "Основной · авто"
                        ServerMode.MAIN -> "Основной"
                        ServerMode.RESERVE -> "Резервный"
                    }, onClick = onServer, gap = gap)
                }
                KvRow("Туннель", tunnelLabel(vm.store), gap = gap, onClick = {
                    vm.tab.value = Tab.PLAN
                }) {
                    Text("›", color = dim, fontSize = 13.sp)
                }
            }

            if (up != null) {
                Spacer(Modifier.height(10.dp))
                // lastOrNull is null until the first speed sample arrives.
                TrafficCard(up, speeds.lastOrNull())
                Sparkline(speeds)
            }

            // подписка в двух словах
            if (device == null) {
                Spacer(Modifier.height(18.dp))
                if (user == null) {
                    Text("Загружаем данные подписки…", color = muted, fontSize = 13.sp)
                } else {
                    Row(Modifier.fillMaxWidth().clickable { vm.tab.value = Tab.PLAN }.padding(vertical = 6.dp)) {
                        Text(if (user.pending) "Заявка на рассмотрении" else "Подписки пока нет",
                            modifier = Modifier.weight(1f), color = muted, fontSize = 13.sp)
                        Text(if (user.trialAvailable) "Попробовать бесплатно ›" else "Оформить ›",
                            color = fg, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    }
                }
            } else if (up == null && device.active && user != null && (left == null || left > 3)) {
                Spacer(Modifier.height(20.dp))
                Row(Modifier.fillMaxWidth().clickable { vm.tab.value = Tab.PLAN }.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (left == null) {
                        Text("Подписка бессрочная", color = muted, fontSize = 13.sp)
                    } else {
                        Text("Подписка до ", color = muted, fontSize = 13.sp)
                        MonoText(dateShort(device.expiresAt!!), s = 13.sp)
                        Text(" · $left ${dayWord(left)}", modifier = Modifier.weight(1f), color = muted, fontSize = 13.sp)
                        Bar(left.toFloat() / periodFor(left), ok, Modifier.width(92.dp))
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
        }
    }
}
