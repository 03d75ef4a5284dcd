package ru.dravovex.client

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PlanTab(vm: MainVm) {
    val me by vm.me.collectAsState()
    val busy by vm.busy.collectAsState()
    val payment by vm.payment.collectAsState()
    // A delegated `by` property cannot be smart-cast, so this local copy lets the `m != null`
    // check below narrow the type.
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
            val st: Triple<String, Color, String> = when {
                current == null -> if (m.pending) Triple("На рассмотрении", warn, "Заявка у администратора — ключ появится здесь автоматически.")
                                   else Triple("Нет подписки", muted, "Выберите тариф — VPN подключится сразу после оплаты.")
                !current.active -> Triple("Закончилась", bad, "Нет доступа")
                left == null -> Triple("Бессрочная", ok, "∞")
                left <= 3 -> Triple("Заканчивается", warn, "$left ${dayWord(left)}")
                else -> Triple("Активна", ok, "$left ${dayWord(left)}")
            }
            val (stTitle, stColor, stNum) = st
            if (current == null) {
                Card {
                    Column(Modifier.padding(16.dp)) {
                        Cap(stTitle, color = stColor)
                        Text(stNum, fontSize = 14.5.sp, color = fg, modifier = Modifier.padding(top = 8.dp))
                        if (m.trialAvailable) {
                            Spacer(Modifier.height(14.dp))
                            PrimaryButton("Попробовать 3 дня бесплатно", enabled = !busy) { vm.startTrial() }
                        } else if (m.trialNote.isNotEmpty() && !m.pending) {
                            Text(m.trialNote, fontSize = 13.sp, color = muted, modifier = Modifier.padding(top = 10.dp))
                        }
                        // The Telegram link offer is hidden once Telegram is linked or while a
                        // request is pending.
                        if (!m.telegram && !m.pending) {
                            val linking by vm.tgLinking.collectAsState()
                            Text(
                                "Подписка оформлена в Telegram-боте? Привяжите Telegram — она появится здесь.",
                                fontSize = 13.sp, color = muted, modifier = Modifier.padding(top = 14.dp),
                            )
                            // The button is disabled while linking so `beginLinkTelegram` is not
                            // started twice. Cancel is the only way out.
                            GhostButton(
                                if (linking) "Ждём подтверждения в Telegram…" else "Привязать Telegram",
                                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                                enabled = !busy && !linking,
                            ) { vm.beginLinkTelegram() }
                            if (linking) Text(
                                "Отменить", fontSize = 13.sp, color = muted, textAlign = TextAlign.Center,
                                modifier = Modifier.fillMaxWidth().clickable { vm.cancelTelegramLink() }.padding(vertical = 10.dp),
                            )
                        }
                    }
                }
            } else {
                // A healthy subscription gets the neutral ring. Warning and expired states tint
                // the ring with their status colour.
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
                                // For an active device the date is the end ("до"). For an inactive
                                // one it is when access stopped ("с").
                                Text(if (current.active) "до " else "с ", fontSize = 13.sp, color = muted)
                                MonoText(dateLong(current.expiresAt), fontSize = 13.sp, color = muted)
                            }
                        }
                        // The progress bar appears only for an active subscription with a finite
                        // number of days left.
                        if (current.active && left != null) {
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
            // If no "30d" plan is listed, `save` stays 0 for every plan.
            val base30 = m.prices.firstOrNull { it.spec == "30d" }?.price
            Card {
                m.prices.forEachIndexed { i, p ->
                    CardRow(sep = i == 0, onClick = if (busy) null else ({ vm.pay(p.spec) })) {
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
                            Column(Modifier.weight(1f)) {
                                Text(p.label, fontSize = 14.5.sp, fontWeight = FontWeight.Medium, color = fg)
                                // Percent saved versus the 30-day plan, truncated. With base30 =
                                // 30000 and perMonth = 25000, that is -((25000-30000)/30000)*100 =
                                // 16.67, giving 16. The guards avoid dividing by zero. A dearer
                                // per-month plan gives a negative value, so no saving text
                                // appears.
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
            // With no phone devices the whole section, count included, is omitted.
            if (phone.isNotEmpty()) {
                // The count covers all devices in `m.devices`, not only the phone devices listed
                // below.
                SectionTitle("Устройства", "${m.devices.size} из ${m.maxDevices}")
                Card {
                    phone.forEachIndexed { i, dv ->
                        val l = daysLeft(dv, m.now)
                        val c = when {
                            !dv.active -> bad
                            l != null && l <= 3 -> warn
                            else -> ok
                        }
                        val sub = when {
                            !dv.active -> "Нет доступа"
                            l == null -> "Бессрочно"
                            else -> "${l}\u00A0${dayWord(l)}"
                        }
                        CardRow(sep = i == 0, onClick = { vm.selectDevice(dv) }) {
                            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.weight(1f)) {
                                Column(Modifier.weight(1f)) {
                                    Text(dv.nick, fontSize = 14.5.sp, color = fg)
                                    Text(sub, fontSize = 11.5.sp, color = muted)
                                }
                                // Badges the device this phone currently uses, so it stands out
                                // among the others.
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
            // `me` is null until the subscription data arrives.
            Text("Загружаем данные подписки…", color = muted, modifier = Modifier.padding(top = 10.dp))
        }
    }
}
