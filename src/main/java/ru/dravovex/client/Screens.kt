/*
 * Builds the Compose screens of a VPN client: a connect tab, a subscription tab, a settings tab, a
 * bottom tab bar, a server-mode dialog and a log screen, along with small helpers that format
 * sizes, bit rates, durations, dates, prices and Russian plural forms. The screens read state by
 * collecting flows from MainVm and from the Tunnel and Journal objects. They act through MainVm
 * calls, Tunnel calls or assignments to vm.tab.value. MainScreen owns the server-dialog flag and
 * hands a setter to the connect and settings tabs, so both open the same dialog. Subscription rows
 * derive from the value of me: daysLeft turns a device expiry into whole days, and both tabs
 * choose warning, renewal or summary rows from that count.
 */
package ru.dravovex.client

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Used for Russian month names in the date formatters and for the decimal comma in toKopTxt.
 */
private val RU = Locale("ru")

// Remaining whole days until expiry, rounded up; null when there is no expiry.
fun daysLeft(d: Device, now: Long) = d.expiresAt?.let { maxOf(0L, (it - now + 86399) / 86400) }

/**
 * Returns the number and its unit as a Pair, so callers can style them separately, as TrafficCard
 * does. The thresholds are binary: 1_610_612_736 gives ("1.50", "ГБ"), 5_242_880 gives ("5.0",
 * "МБ"), and 500 gives ("0", "КБ") because of integer division.
 */
fun bytes(n: Long) = when {
    // Locale.US forces a decimal point whatever the device locale is, unlike the comma that
    // toKopTxt produces.
    n >= 1_073_741_824 -> String.format(Locale.US, "%.2f", n / 1_073_741_824.0) to "ГБ"
    n >= 1_048_576 -> String.format(Locale.US, "%.1f", n / 1_048_576.0) to "МБ"
    else -> "${n / 1024}" to "КБ"
}

/**
 * Takes bytes per second and reports bits per second in decimal units. 150_000 gives 1_200_000
 * bits and "1.2 Мбит/с". 200 gives 1_600 bits and "1 Кбит/с" after integer division. 100 gives 800
 * bits, which falls below 1_000 and so shows "0 Кбит/с".
 */
fun rate(bps: Long) = when {
    bps * 8 >= 1_000_000 -> String.format(Locale.US, "%.1f Мбит/с", bps * 8 / 1e6)
    bps * 8 >= 1_000 -> "${bps * 8 / 1_000} Кбит/с"
    else -> "0 Кбит/с"
}

/**
 * Splits seconds into hours, minutes and seconds, each padded to two digits. 3725 gives
 * "01:02:05". Hours do not wrap at 24, so 90000 gives "25:00:00".
 */
fun hms(sec: Long) = String.format(
    "%02d:%02d:%02d",
    sec / 3600,
    sec / 60 % 60,
    sec % 60,
)

// Russian plural form selection for a count.
fun plural(n: Long, one: String, few: String, many: String): String {
    val m10 = n % 10
    val m100 = n % 100
    // The last two digits decide the teens: 1 and 21 give one, 2 to 4 and 22 give few, and 11 to
    // 14, 5 and 25 give many, because m100 in 11..14 overrides the last digit.
    return when {
        m10 == 1L && m100 != 11L -> one
        m10 in 2..4 && m100 !in 12..14 -> few
        else -> many
    }
}

// Kopecks as rubles: 29900 gives "299", 29950 gives "299,50".
fun Int.toKopTxt(): String = if (this % 100 == 0) "${this / 100}" else String.format(RU, "%d,%02d", this / 100, this % 100)

/**
 * Picks the noun for a day count through plural: 1 gives "день", 3 gives "дня", 5 and 11 give
 * "дней".
 */
fun dayWord(n: Long) = plural(n, "день", "дня", "дней")

/**
 * Takes epoch seconds, multiplies by 1000 for Date, and formats with full Russian month names in
 * the default time zone. A new formatter is built on every call.
 */
fun dateLong(sec: Long) = SimpleDateFormat("d MMMM yyyy, HH:mm", RU).format(Date(sec * 1000))

/**
 * Day and month only, zero-padded, for compact rows such as the subscription summary and the bar
 * caption.
 */
fun dateShort(sec: Long) = SimpleDateFormat("dd.MM", RU).format(Date(sec * 1000))

/**
 * Maps latency in milliseconds to a colour through half-open ranges: null gives line, 80 gives ok,
 * 200 gives warn, and 300 or more gives bad.
 */
fun latencyColor(ms: Long?) = when {
    ms == null -> line
    ms < 120 -> ok
    ms < 300 -> warn
    else -> bad
}

/**
 * Keeps only digits and returns the input unchanged when there are fewer than 11. With 11 digits
 * such as 79123456789, it shows the first digit, the next three, and the last two: "+7 912
 * ***-**-89".
 */
fun maskPhone(p: String): String {
    val digits = p.filter { it.isDigit() }
    return if (digits.length < 11) p
    else "+${digits[0]} ${digits.substring(1, 4)} ***-**-${digits.takeLast(2)}"
}

/**
 * Turns split tunnelling on or off while remembering the split mode in use. Off means splitMode is
 * ALL. When the requested state already holds, it returns early, so the tunnel is not restarted
 * for nothing.
 */
fun setSplitEnabled(store: Store, ctx: Context, on: Boolean) {
    val enabled = store.splitMode != SplitMode.ALL
    if (on == enabled) return
    val next = if (on) store.splitLast else SplitMode.ALL
    // This line must run before splitMode is overwritten. Turning off saves the current EXCLUDE or
    // ONLY mode into splitLast, and a later turn-on restores it on the line before.
    if (!on) store.splitLast = store.splitMode
    store.splitMode = next
    // Runs only after an actual change, because the early return above skips no-op toggles.
    Tunnel.restartIfRunning(ctx)
}

/**
 * Produces the tunnel row label. EXCLUDE or ONLY with an empty app list reads the same as ALL. The
 * noun case depends on the mode: EXCLUDE with 1 app gives "Кроме 1 приложения", with 5 gives
 * "Кроме 5 приложений". ONLY with 1 gives "Только 1 приложение", with 3 gives "Только 3
 * приложения".
 */
fun tunnelLabel(store: Store) = when (store.splitMode) {
    SplitMode.ALL -> "Все приложения"
    SplitMode.EXCLUDE -> store.excludedApps.size.let { n ->
        if (n == 0) "Все приложения" else "Кроме $n ${plural(n.toLong(), "приложения", "приложений", "приложений")}"
    }
    SplitMode.ONLY -> store.onlyApps.size.let { n ->
        if (n == 0) "Все приложения" else "Только $n ${plural(n.toLong(), "приложение", "приложения", "приложений")}"
    }
}

/**
 * Connect tab. It collects the vm and Tunnel flows, derives the current device and its days left,
 * and lays out from top to bottom: update banner, power button, a fixed-height status area, stuck
 * warning, renewal card, pending payment, the details card, traffic stats while up, and a
 * subscription summary.
 */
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

    // up is non-null only while the tunnel is Up. Most layout branches below switch on it.
    val device = vm.currentDevice(me)
    val up = vpn as? VpnState.Up
    // Wall-clock milliseconds, held in state so that each tick recomposes the uptime text.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // таймер времени работы туннеля — перезапускается при смене состояния
    LaunchedEffect(up != null) {
        // The effect is keyed on whether the tunnel is up, so it restarts on every change between
        // up and not up. The captured up only decides whether the loop runs, and leaving Up
        // cancels the coroutine through the key change.
        while (up != null) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }

    // me is a delegated property and cannot be smart-cast, so it is copied into a val for the null
    // checks below.
    val user = me
    // Counts from now inside user, not from the device clock, so the count does not depend on the
    // phone's time setting.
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
                // Down and Failed start a connection. Connecting and Up both fall to the else
                // branch, so a tap during connecting also disconnects.
                when (vpn) {
                    is VpnState.Down, is VpnState.Failed -> act.connect()
                    else -> Tunnel.disconnect(act)
                }
            }

            Spacer(Modifier.height(24.dp))

            // центр: статус подключения в зоне фиксированной высоты
            Box(Modifier.fillMaxWidth().height(76.dp), contentAlignment = Alignment.TopStart) {
                // The fixed height keeps the content below in place in every state.
                when (val v = vpn) {
                    is VpnState.Up -> Column(Modifier.fillMaxWidth()) {
                        Heading("Защищено", Modifier.fillMaxWidth(), ok, align = TextAlign.Center)
                        // since and now are milliseconds. A gap of 3_725_400 ms gives 3725 s and
                        // "01:02:05". The clamp covers a since later than the last tick, which
                        // would otherwise go negative.
                        MonoText(
                            hms(((now - v.since) / 1000).coerceAtLeast(0)),
                            Modifier.fillMaxWidth().padding(top = 8.dp), fontSize = 26.sp, fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center,
                        )
                    }
                    is VpnState.Connecting -> Column(Modifier.fillMaxWidth()) {
                        Heading("Подключение…", Modifier.fillMaxWidth(), muted, align = TextAlign.Center)
                        // The protocol line turns to warn and adds the auto-try prefix only when
                        // the attempt is automatic.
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
                }
            }

            // «завис» — только пока не Down
            if (stuck && vpn !is VpnState.Down) {
                // Shown beneath the status area in the Connecting, Up and Failed states.
                Center("Сервер не отвечает. Проверьте интернет.", warn)
            }

            // напоминание о продлении или истёкшей подписке
            if (device != null && user != null && (!device.active || (left != null && left <= 3))) {
                // Shown when the device is inactive or has 3 or fewer days left. Its condition is
                // the opposite of the summary row at the bottom of this tab, so the two never show
                // together. The colour is warn for an active device and bad for an expired one.
                Spacer(Modifier.height(14.dp))
                val c = if (device.active) warn else bad
                Card(ringColor = c.copy(alpha = 0.45f)) {
                    CardRow(true, { vm.tab.value = Tab.PLAN }) {
                        if (!device.active) Dot(c, sz = 8)
                        Column(Modifier.weight(1f)) {
                            Text(if (device.active) "Скоро кончится подписка" else "Подписка истекла",
                                color = c, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
                            // An active device with a count shows, for example, "Осталось 2 дня".
                            // An inactive device, or an active one without a count, gets the call
                            // to renew instead.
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

            // Less space while up, because the traffic card and sparkline below take room.
            Spacer(Modifier.height(if (up != null) 12.dp else 40.dp))

            // паспорт
            Card {
                val gap = if (up != null) 11.dp else 14.dp
                // While up, the running protocol is shown. Otherwise the selected one from
                // vm.proto is shown.
                val shownProto = up?.proto ?: proto
                // The suffix appears only when the running protocol differs from the selected one,
                // which marks a connection that ended on another protocol.
                KvRow("Протокол", shownProto.title + if (up != null && up.proto != proto) " (автоперебор)" else "", first = true, gap = gap)
                if (up != null) {
                    // The address gets a reserve marker and the warn colour on a reserve server. A
                    // tap opens the server dialog through onServer.
                    KvRow("Сервер", up.server + (if (up.reserve) " · резерв" else " · RU"), mono = true,
                        fg = if (up.reserve) warn else fg, onClick = onServer, gap = gap)
                    KvRow("Задержка", ping?.let { "$it мс" } ?: "—", mono = true,
                        dot = latencyColor(ping), gap = gap)
                } else {
                    // Before connecting there is no live server, so the row shows the chosen
                    // server mode instead.
                    KvRow("Сервер", when (mode) {
                        ServerMode.AUTO -> "Основной · авто"
                        ServerMode.MAIN -> "Основной"
                        ServerMode.RESERVE -> "Резервный"
                    }, onClick = onServer, gap = gap)
                }
                // The click handler comes from ConnectTabOpenSplit. The trailing arrow is passed
                // as the row's content slot.
                KvRow("Туннель", tunnelLabel(vm.store), gap = gap, onClick = ConnectTabOpenSplit(vm)) {
                    Text("›", color = dim, fontSize = 13.sp)
                }
            }

            if (up != null) {
                Spacer(Modifier.height(10.dp))
                // The newest speed sample is the last element of the list, and it is absent until
                // the first sample arrives.
                TrafficCard(up, speeds.lastOrNull())
                Sparkline(speeds)
            }

            // подписка в двух словах
            if (device == null) {
                // With no device, the tab shows a loading line until me arrives, then a row that
                // opens the plan tab, worded by whether a request is pending and whether a trial
                // is offered.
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
                // Shown only when not connected, on an active device with no expiry or more than 3
                // days left, which is the complement of the renewal card's condition.
                Spacer(Modifier.height(20.dp))
                Row(Modifier.fillMaxWidth().clickable { vm.tab.value = Tab.PLAN }.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (left == null) {
                        Text("Подписка бессрочная", color = muted, fontSize = 13.sp)
                    } else {
                        Text("Подписка до ", color = muted, fontSize = 13.sp)
                        // daysLeft returns a count only when expiresAt is non-null, and this
                        // branch needs a count, so the !! cannot throw here.
                        MonoText(dateShort(device.expiresAt!!), fontSize = 13.sp)
                        Text(" · $left ${dayWord(left)}", modifier = Modifier.weight(1f), color = muted, fontSize = 13.sp)
                        // The bar fills by days left over the next standard period. 45 days uses
                        // 60 and fills 0.75. 400 days has no larger period, so it fills 1.0.
                        Bar(left.toFloat() / periodFor(left), ok, Modifier.width(92.dp))
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Subscription tab. It derives a status title, colour and headline from the current device, then
 * lists prices, a pending payment, and the devices this phone can switch to. Pay and device-select
 * taps go straight to vm.pay and vm.selectDevice.
 */
@Composable
fun PlanTab(vm: MainVm) {
    val me by vm.me.collectAsState()
    val busy by vm.busy.collectAsState()
    val payment by vm.payment.collectAsState()
    // Local copy of me so that the checks below can smart-cast.
    val m = me
    val current = vm.currentDevice(m)

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)
    ) {
        Row(Modifier.height(56.dp), verticalAlignment = Alignment.CenterVertically) {
            Heading("Подписка")
        }
        if (m != null) {
            val left = current?.let { daysLeft(it, m.now) }
            Spacer(Modifier.height(4.dp))
            // status hero
            val (stTitle, stColor, stNum) = when {
                // The third element is a sentence when there is no device, shown as body text
                // below. Otherwise it is a short figure, shown large in the else branch further
                // down.
                current == null -> if (m.pending) Triple("На рассмотрении", warn, "Заявка у администратора — ключ появится здесь автоматически.")
                                   else Triple("Нет подписки", muted, "Выберите тариф — VPN подключится сразу после оплаты.")
                !current.active -> Triple("Закончилась", bad, "Нет доступа")
                left == null -> Triple("Бессрочная", ok, "∞")
                left <= 3 -> Triple("Заканчивается", warn, "$left ${dayWord(left)}")
                else -> Triple("Активна", ok, "$left ${dayWord(left)}")
            }
            if (current == null) {
                Card {
                    Column(Modifier.padding(16.dp)) {
                        Cap(stTitle, color = stColor)
                        Text(stNum, fontSize = 14.5.sp, color = fg, modifier = Modifier.padding(top = 8.dp))
                        if (m.trialAvailable) {
                            Spacer(Modifier.height(14.dp))
                            // TrialAction builds the handler and the trailing () invokes it on
                            // click.
                            PrimaryButton("Попробовать 3 дня бесплатно", enabled = !busy) { TrialAction(vm)() }
                        } else if (m.trialNote.isNotEmpty() && !m.pending) {
                            Text(m.trialNote, fontSize = 13.sp, color = muted, modifier = Modifier.padding(top = 10.dp))
                        }
                        if (!m.telegram && !m.pending) {
                            val linking by vm.tgLinking.collectAsState()
                            Text(
                                "Подписка оформлена в Telegram-боте? Привяжите Telegram — она появится здесь.",
                                fontSize = 13.sp, color = muted, modifier = Modifier.padding(top = 14.dp),
                            )
                            // The button is disabled while linking so `linkTelegram` is not
                            // started twice. Cancel is the only way out.
                            GhostButton(
                                if (linking) "Ждём подтверждения в Telegram…" else "Привязать Telegram",
                                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                                enabled = !busy && !linking,
                            ) { LinkTelegramAction(vm)() }
                            if (linking) Text(
                                "Отменить", fontSize = 13.sp, color = muted, textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth().clickable(onClick = CancelTgAction(vm)).padding(vertical = 10.dp),
                            )
                        }
                    }
                }
            } else {
                // Healthy states use the plain line as the ring, and others use a translucent
                // version of the status colour.
                Card(ringColor = if (stColor == ok) line else stColor.copy(alpha = 0.45f)) {
                    Column(Modifier.padding(16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Cap(stTitle, Modifier.weight(1f), color = stColor)
                            Dot(color = stColor)
                        }
                        Text(stNum, fontSize = 34.sp, fontWeight = FontWeight.SemiBold,
                            color = fg, modifier = Modifier.padding(top = 6.dp))
                        if (current.expiresAt != null) {
                            Row(Modifier.padding(top = 2.dp)) {
                                // An active device runs until the date, and an expired one has
                                // been without access since it.
                                Text(if (current.active) "до " else "с ", fontSize = 13.sp, color = muted)
                                MonoText(dateLong(current.expiresAt), fontSize = 13.sp, color = muted)
                            }
                        }
                        if (current.active && left != null) {
                            // Same fill rule as the connect tab bar, with a caption from "today"
                            // on the left to the expiry date on the right.
                            Bar(left.toFloat() / periodFor(left), stColor, modifier = Modifier.fillMaxWidth().padding(top = 14.dp))
                            Row(Modifier.fillMaxWidth().padding(top = 6.dp), verticalAlignment = Alignment.Top) {
                                MonoText("сегодня", fontSize = 10.5.sp, color = dim, modifier = Modifier.weight(1f))
                                MonoText(dateShort(current.expiresAt!!), fontSize = 10.5.sp, color = dim)
                            }
                        }
                    }
                }
            }

            // active payment row
            payment?.let {
                Spacer(Modifier.height(14.dp))
                PaymentCard(onReopen = vm::reopenPayment, onCancel = vm::cancelPayment)
            }

            // plans
            SectionTitle(when {
                current == null -> "Тарифы"
                current.active -> "Продлить"
                else -> "Оплатить"
            })
            // The price of the "30d" plan is the baseline for savings. Without that plan no saving
            // is shown.
            val base30 = m.prices.firstOrNull { it.spec == "30d" }?.price
            Card {
                // While busy, every row gets a null click handler, so no second payment can start.
                m.prices.forEachIndexed { i, p ->
                    CardRow(sep = i == 0, onClick = if (busy) null else ({ vm.pay(p.spec) })) {
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
                            Column(Modifier.weight(1f)) {
                                Text(p.title, fontSize = 14.5.sp, fontWeight = FontWeight.Medium, color = fg)
                                // The saving is the per-month discount against the 30-day price,
                                // truncated. With base30 29900 and perMonth 24900, (24900 − 29900)
                                // / 29900 × 100 is −16.7, negated and truncated to 16. The 30-day
                                // plan itself yields 0, and dearer plans go negative; both are
                                // hidden.
                                val save = if (base30 != null && base30 > 0 && p.perMonth > 0) (-(((p.perMonth - base30).toDouble() / base30) * 100)).toInt() else 0
                                Text(
                                    "≈ ${p.perMonth.toKopTxt()} ₽/мес" + if (save > 0) " · экономия $save%" else "",
                                    fontSize = 11.5.sp, color = muted,
                                )
                            }
                        }
                        Text(p.price.toKopTxt(), fontSize = 14.5.sp, fontWeight = FontWeight.Medium, color = fg)
                    }
                }
            }
            Text("СБП или карта · ЮKassa · VPN подключится сам после оплаты",
                fontSize = 11.5.sp, color = dim, modifier = Modifier.padding(top = 8.dp))

            // devices
            val phone = vm.phoneDevices(m)
            // The section appears only when phoneDevices returns something. The header counts
            // every device in m.devices against maxDevices, while the rows list only that subset.
            if (phone.isNotEmpty()) {
                SectionTitle("Устройства", "${m.devices.size} из ${m.maxDevices}")
                Card {
                    phone.forEachIndexed { i, dv ->
                        val l = daysLeft(dv, m.now)
                        // Same thresholds as the renewal card: inactive is bad, 3 or fewer days is
                        // warn, and everything else, including no expiry, is ok.
                        val c = when {
                            !dv.active -> bad
                            l != null && l <= 3 -> warn
                            else -> ok
                        }
                        // The non-breaking space keeps the number and its day word on one line.
                        val sub = when {
                            !dv.active -> "Нет доступа"
                            l == null -> "Бессрочно"
                            else -> "${l}\u00A0${dayWord(l)}"
                        }
                        // Any device can be tapped, including the current one.
                        CardRow(sep = i == 0, onClick = { vm.selectDevice(dv) }) {
                            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
                                Column(Modifier.weight(1f)) {
                                    Text(dv.name, fontSize = 14.5.sp, color = fg)
                                    Text(sub, fontSize = 11.5.sp, color = muted)
                                }
                                // Marked by id equality, so it stays correct even when the device
                                // object differs.
                                if (dv.id == current?.id) {
                                    Box(
                                        Modifier.padding(start = 8.dp).clip(RoundedCornerShape(full))
                                            .background(accentSoft).padding(horizontal = 7.dp, vertical = 1.dp),
                                    ) { Text("текущее", fontSize = 10.sp, color = accentDim, fontFamily = FontFamily.Monospace) }
                                }
                            }
                            Dot(color = c)
                        }
                    }
                }
                Text("Нажмите на устройство, чтобы этот телефон использовал его ключ.",
                    fontSize = 11.5.sp, color = dim, modifier = Modifier.padding(top = 8.dp))
            }
            Spacer(Modifier.height(24.dp))
        } else {
            Text("Загружаем данные подписки…", color = muted, modifier = Modifier.padding(top = 10.dp))
        }
    }
}

// ————— main —————
@Composable
fun MainScreen(vm: MainVm, act: MainActivity, update: UpdateState, onUpdate: () -> Unit) {
    // Holds the tab selection from vm.tab and a local flag for the server dialog. The selected tab
    // fills the space above the tab bar.
    val tab by vm.tab.collectAsState()
    var serverDlg by remember { mutableStateOf(false) }
    // The effect is keyed on Unit, so it lives as long as MainScreen stays composed. The first
    // refresh comes only after the first full delay, not on entry.
    LaunchedEffect(Unit) { while (true) { delay(600_000); vm.refresh() } }   // авто-обновление раз в 10 мин
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f).statusBarsPadding()) {
            when (tab) {
                // The connect and settings tabs get the same callback, so either one opens the
                // single dialog below.
                Tab.CONNECT  -> ConnectTab(vm, act, update, onUpdate) { serverDlg = true }
                Tab.PLAN     -> PlanTab(vm)
                Tab.SETTINGS -> SettingsTab(vm, act) { serverDlg = true }
            }
        }
        TabBar(tab) { vm.tab.value = it }
    }
    // Placed outside the Column, so the dialog overlays whichever tab is showing. Closing it
    // clears the flag.
    if (serverDlg) ServerDialog(vm) { serverDlg = false }
}

/**
 * Bottom navigation. There is one equal-width cell per Tab entry, in declaration order, each with
 * a drawn icon and the tab title. The selected cell is tinted fg and the rest dim, and tapping
 * reports the tab through onSelect.
 */
@Composable
fun TabBar(sel: Tab, onSelect: (Tab) -> Unit) {
    Column(Modifier.fillMaxWidth().background(bg).navigationBarsPadding()) {
        // A one-pixel-high strip in the line colour separates the bar from the content.
        Box(Modifier.fillMaxWidth().height(1.dp).background(line))
        Row(Modifier.fillMaxWidth().height(62.dp)) {
            for (t in Tab.entries) {
                val c = if (t == sel) fg else dim
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxSize()
                        .clickable { onSelect(t) },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Canvas(Modifier.size(22.dp)) { tabIcon(t, c) }
                    Spacer(Modifier.height(5.dp))
                    Text(t.title, color = c, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}

// Контурные иконки табов: кнопка питания, карточка тарифа, ползунки настроек.
private fun DrawScope.tabIcon(t: Tab, c: Color) {
    // All coordinates are fractions of the canvas width, so the icons scale with their canvas,
    // which is 22dp in TabBar. The stroke is 7% of the width.
    val s = size.width
    val sw = s * 0.07f
    fun ln(x1: Float, y1: Float, x2: Float, y2: Float) = drawLine(
        c, Offset(x1, y1), Offset(x2, y2), sw, StrokeCap.Round,
    )
    val style = Stroke(sw, cap = StrokeCap.Round)
    when (t) {
        Tab.CONNECT -> {
            // A circle of radius 0.34 around the centre, with a stem from 0.32 to 0.50 down, so
            // the stem sits inside the circle's top edge at 0.16.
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
            // The stripe runs from edge to edge of the card outline at 42% height and uses the
            // default cap, so it does not overhang the sides.
            drawLine(c, Offset(s * 0.15f, s * 0.42f), Offset(s * 0.85f, s * 0.42f), sw)
        }
        Tab.SETTINGS -> {
            // Each slider is a line broken around a knob. The top knob sits at x 0.667 with radius
            // 0.08, covering 0.587 to 0.747, so its segments stop at 0.58 and resume at 0.75. The
            // bottom knob at 0.333 covers 0.253 to 0.413, between segments ending at 0.25 and
            // starting at 0.42.
            ln(s * 0.17f, s * 0.30f, s * 0.58f, s * 0.30f)
            ln(s * 0.75f, s * 0.30f, s * 0.83f, s * 0.30f)
            drawCircle(c, s * 0.08f, Offset(s * 0.667f, s * 0.30f), style = style)
            ln(s * 0.17f, s * 0.70f, s * 0.25f, s * 0.70f)
            ln(s * 0.42f, s * 0.70f, s * 0.83f, s * 0.70f)
            drawCircle(c, s * 0.08f, Offset(s * 0.333f, s * 0.70f), style = style)
        }
    }
}

/**
 * Top bar with the logo, the title and a refresh control. vm.loading swaps the refresh icon for a
 * spinner of the same footprint.
 */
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
            // The tap area stays in place in both states. Only its content changes between the
            // spinner and the icon drawn by TopBarIconDrawer.
            if (loading) CircularProgressIndicator(
                Modifier.size(18.dp), color = muted, strokeWidth = 1.5.dp,
            )
            else Canvas(Modifier.size(22.dp), onDraw = TopBarIconDrawer)
        }
    }
}

private fun connectTabLongValue(state: MutableLongState): Long = state.longValue

/**
 * Centred status line with an 8dp top gap. The mono variant uses MonoText at 12.5sp, and the plain
 * one uses Text at 13.5sp.
 */
@Composable
private fun Center(s: String, color: Color, mono: Boolean = false) =
    if (mono) MonoText(s, Modifier.fillMaxWidth().padding(top = 8.dp), color, 12.5.sp, textAlign = TextAlign.Center)
    else Text(s, modifier = Modifier.fillMaxWidth().padding(top = 8.dp), color = color, fontSize = 13.5.sp, textAlign = TextAlign.Center)

// Smallest standard period that covers [left]; [left] itself if none does.
fun periodFor(left: Long): Long = listOf(30L, 60L, 90L, 180L, 365L).firstOrNull { it >= left } ?: left

/**
 * The large connect toggle. An outer 188dp ring and an inner 150dp circle animate their colours
 * between the idle, connecting and up states. Only the inner circle takes taps.
 */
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
    // Scales between 1.0 and 1.04 and back. It cycles every 700 ms while connecting and every 2600
    // ms otherwise. The transition always runs, but its value is applied only while up or
    // connecting.
    val pulse by transition.animateFloat(
        1f, 1.04f,
        infiniteRepeatable(tween(if (isConnecting) 700 else 2600), RepeatMode.Reverse), label = "k")

    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The aura is drawn behind the ring with a radius of half the box plus 8dp, which is 102dp
        // for the 188dp box, so it shows just outside the border.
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
            // The click target is clipped to a circle, so taps in the corners of the square bounds
            // are ignored.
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
                    val w = size.width
                    val stroke = w * 0.07f
                    // Starting at −55° and sweeping 290° leaves a 70° gap from −125° to −55°,
                    // centred on −90°, the top of the circle. The stem drawn next passes through
                    // that gap.
                    drawArc(
                        iconTint,
                        startAngle = -55f, sweepAngle = 290f, useCenter = false,
                        topLeft = Offset(w * 0.19f, w * 0.19f),
                        size = Size(w * 0.62f, w * 0.62f),
                        style = Stroke(width = stroke, cap = StrokeCap.Round),
                    )
                    drawLine(iconTint,
                        start = Offset(w / 2f, w * 0.12f),
                        end = Offset(w / 2f, w * 0.46f),
                        strokeWidth = stroke,
                        cap = StrokeCap.Round)
                }
            }
        }
    }
}

/**
 * Two columns, received and sent. Each shows the running byte total from up, split into number and
 * unit, and the latest rate from speed.
 */
@Composable
fun TrafficCard(up: VpnState.Up, speed: Speed?) {
    Card {
        Row {
            // Each Triple holds a label, a total in bytes, and a rate that may be null. The
            // divider is drawn only before the second column.
            listOf(Triple("↓ Принято", up.rx, speed?.rx), Triple("↑ Отправлено", up.tx, speed?.tx))
                .forEachIndexed { i, (l, b, s) ->
                    if (i == 1) Box(Modifier.width(1.dp).height(52.dp).background(line2))
                    Column(Modifier.weight(1f).padding(horizontal = 16.dp, vertical = 8.dp)) {
                        Cap(l)
                        // The number and the unit are rendered at different sizes, hence the split
                        // Pair.
                        val (n, u) = bytes(b)
                        Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.Bottom) {
                            MonoText(n, fontSize = 17.sp)
                            MonoText(" $u", Modifier.padding(bottom = 2.dp), color = muted, fontSize = 12.sp)
                        }
                        // With no sample yet the rate is 0, which rate formats as "0 Кбит/с".
                        MonoText(rate(s ?: 0L), Modifier.padding(top = 1.dp), color = muted, fontSize = 11.5.sp)
                    }
                }
        }
    }
}

private fun tail(s: String, max: Int): String {
    val t = s.trim()
    if (t.isEmpty()) return "нет вывода"
    val lines = t.lines().takeLast(40)
    val out = lines.asReversed().joinToString("\n") { it.trim() }
    return if (out.length > max) out.take(max) + "…" else out
}

// Sparkline chart of recent combined download and upload speeds.
// It draws the speed curve and its filled area on a canvas, then places two
// small labels in a row beneath it.
@Composable
fun Sparkline(data: List<Speed>) {
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .padding(top = 6.dp)
    ) {
        val w = size.width
        val h = size.height
        // Baseline — draw first so everything else paints on top
        drawLine(line, Offset(0f, h - 0.5f), Offset(w, h - 0.5f), strokeWidth = 1f)
        if (data.size < 2) return@Canvas

        // The scale is the largest rx+tx in the list, with a floor of 65_536 bytes per second. A
        // flat 1000 B/s rises only about 1.5% of the height instead of filling it.
        val peak = data.maxOf { it.rx + it.tx }.coerceAtLeast(65_536L).toFloat()
        // The x axis has fixed room for 60 points, 59 steps apart, anchored on the right. The
        // newest point is always at x = w, and a shorter list starts further right. With more than
        // 60 samples startX goes negative and the oldest points fall left of the canvas.
        val n = 60
        val step = w / (n - 1)
        val startX = w - (data.size - 1) * step
        val curve = Path()
        data.forEachIndexed { i, s ->
            val x = startX + i * step
            // Zero speed maps to h − 1, just above the baseline, and the peak maps to 3, so the
            // stroke is not clipped at either edge.
            val y = h - 1 - ((s.rx + s.tx) / peak * (h - 4))
            if (i == 0) curve.moveTo(x, y) else curve.lineTo(x, y)
        }
        // Fill under the curve
        val fill = Path().apply {
            // The curve ends at x = w, so the fill drops straight down to the bottom right, runs
            // left to below the first point, and closes back up to it.
            addPath(curve)
            lineTo(w, h)
            lineTo(startX, h)
            close()
        }
        drawPath(fill, ok.copy(alpha = 0.07f))
        drawPath(
            curve, ok,
            style = Stroke(width = 1.4.dp.toPx(), join = StrokeJoin.Round)
        )
    }

    Row(modifier = Modifier.fillMaxWidth().padding(top = 3.dp), verticalAlignment = Alignment.Top) {
        MonoText("−60 с", modifier = Modifier.weight(1f), color = dim, fontSize = 10.sp)
        MonoText("сейчас", color = dim, fontSize = 10.sp)
    }
}

// Card shown while a payment is pending: a spinner, a hint and the buttons to reopen or cancel the payment.
@Composable
fun PaymentCard(onReopen: () -> Unit, onCancel: () -> Unit) {
    // The reopen and cancel actions are passed in, so the connect and plan tabs share this card
    // with the same vm handlers.
    Card {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(18.dp), color = muted, strokeWidth = 1.5.dp)
                Spacer(Modifier.width(12.dp))
                Column {
                    Text("Ожидаем оплату…", color = fg, fontWeight = FontWeight.Medium)
                    Text("После оплаты VPN подключится сам",
                        color = muted, fontSize = 12.5.sp)
                }
            }
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                GhostButton("Открыть оплату", Modifier.weight(1f), onClick = onReopen)
                Spacer(Modifier.width(8.dp))
                TextButton(onClick = onCancel) { Text("Отмена", color = muted) }
            }
        }
    }
}

/**
 * Settings tab with connection, account and about sections. Toggles call vm setters directly, the
 * server row opens the shared dialog through onServer, and logging out needs a confirmation dialog
 * held in local state.
 */
@Composable
fun SettingsTab(vm: MainVm, act: MainActivity, onServer: () -> Unit) {
    val me by vm.me.collectAsState()
    vm.proto.collectAsState()
    val autoConnect by vm.autoConnectOn.collectAsState()
    val reconnectOn by vm.reconnectOn.collectAsState()
    vm.autoSwitchOn.collectAsState()
    val mode by vm.serverMode.collectAsState()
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
            val context = LocalContext.current
            // Both the switch state and the label are read from vm.store.splitMode on each
            // composition. The label appears only when a split mode is in use. The switch handler
            // comes from SplitEnabledChanged.
            ItemRow(
                title = "Раздельное туннелирование",
                value = if (vm.store.splitMode == SplitMode.ALL) null else tunnelLabel(vm.store),
                link = true,
                onClick = ConnectTabOpenSplit(vm),
                content = {
                    Switch(
                        checked = vm.store.splitMode != SplitMode.ALL,
                        onCheckedChange = SplitEnabledChanged(vm, context)
                    )
                }
            )
            // Tapping the row flips the current value, and the switch passes its new checked
            // value. Both paths go through the same setter.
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
            // AUTO shows a short label, and the other modes show their title.
            ItemRow(
                title = "Резервный сервер",
                value = if (mode == ServerMode.AUTO) "Авто" else mode.title,
                onClick = onServer
            )
        }

        SectionTitle("Аккаунт")
        Card {
            // The phone row shows the stored phone while me is null.
            CardRow(link = true, content = { PhoneRow(vm, vm.me.collectAsState())(this) })
            // Once Telegram is linked, the row is informational only: no arrow, no click.
            val linked = me?.telegram == true
            val tgLinking by vm.tgLinking.collectAsState()
            // While linking is pending, the value says it is waiting, but the row stays clickable
            // and calls vm.linkTelegram again.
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
                onClick = AccountClick(act)
            )
            // The tap only raises the confirmation flag. The logout itself happens in the dialog
            // below.
            ItemRow(
                title = "Выйти",
                color = bad,
                arrow = null,
                onClick = { showLogoutDialog = true }
            )
        }

        SectionTitle("О приложении")
        Card {
            CardRow(link = true, onClick = CheckUpdateClick(vm), content = { Text("Версия приложения") })
            ItemRow(
                title = "Журнал подключения",
                onClick = LogClick(vm)
            )
        }

        Spacer(Modifier.height(24.dp))
    }

    if (showLogoutDialog) {
        // Confirm clears the flag before calling vm.logout. Dismiss and outside taps only clear
        // the flag.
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
                    // One row per ServerMode entry. A tap sets the mode and closes at once, so the
                    // confirm button only closes.
                    ServerMode.entries.forEach { m ->
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { vm.setServerMode(m); onClose() }) {
                            Radio(mode == m)
                            Spacer(Modifier.width(10.dp))
                            Text(m.title)
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                // Lists every address from Servers.ips on one line, joined by middle dots.
                Text("Адреса: " + Servers.ips.joinToString(" · "), color = dim, fontSize = 11.5.sp)
            }
        }, containerColor = cardBg)
}

/**
 * An 18dp ring, drawn in ok when selected and dim otherwise, with an 8dp filled dot inside only
 * when selected.
 */
@Composable fun Radio(on: Boolean) {
    Box(Modifier.size(18.dp).border(1.5.dp, if (on) ok else dim, CircleShape), contentAlignment = Alignment.Center) {
        if (on) Box(Modifier.size(8.dp).clip(CircleShape).background(ok))
    }
}

/**
 * Full-screen view of the Journal lines, with a header whose back action calls vm.back, a
 * scrolling colour-coded list, and buttons to copy or clear.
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
        Card(Modifier.padding(horizontal = 20.dp).weight(1f)) {
            // Drawn in the same card as the empty list, so the placeholder shows over it.
            if (lines.isEmpty()) Text("Пока пусто", Modifier.padding(16.dp), color = dim)
            LazyColumn(
                Modifier.fillMaxSize().padding(horizontal = 14.dp, vertical = 10.dp),
                state = listState
            ) {
                // The first matching keyword decides the colour, so a line with both an error word
                // and an arrow gets the error colour.
                items(lines) { line ->
                    val c = when {
                        "ошибка" in line || "упал" in line || "error" in line -> Color(0xFFFF6B6B)
                        "→" in line -> Color(0xFF8FB3FF)
                        "Pride" in line || "Готов" in line || "старт" in line -> Color(0xFFC8FFD4)
                        else -> muted
                    }
                    Text(
                        line, modifier = Modifier.padding(bottom = 4.dp), fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace, color = c
                    )
                }
            }
        }
        Row(Modifier.padding(20.dp).navigationBarsPadding()) {
            // Copies every line, joined by newlines, as one plain-text clip, not only the lines in
            // view.
            GhostButton("Копировать", Modifier.weight(1f)) {
                ctx.getSystemService(ClipboardManager::class.java)
                    .setPrimaryClip(ClipData.newPlainText("Журнал Pride VPN", lines.joinToString("\n")))
            }
            Spacer(Modifier.width(10.dp))
            // Clears through Journal. The list above empties because it collects Journal.lines.
            GhostButton("Очистить", Modifier.weight(1f), accent = muted) { Journal.clear() }
        }
    }
}
