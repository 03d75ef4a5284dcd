package ru.dravovex.client

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card shown while a payment is pending: a spinner, a hint and the buttons to reopen or cancel the payment.
@Composable
fun PaymentCard(onReopen: () -> Unit, onCancel: () -> Unit) {
    Card {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // No progress value is passed, so the indicator is indeterminate and keeps
                // spinning for as long as the card is shown.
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
                // weight(1f) gives the reopen button all the width left after the spacer and the
                // cancel button, so cancel keeps its natural size at the row's end.
                GhostButton("Открыть оплату", Modifier.weight(1f), onClick = onReopen)
                Spacer(Modifier.width(8.dp))
                // The card holds no state, so hiding it after cancel is up to the caller's
                // onCancel.
                TextButton(onClick = onCancel) { Text("Отмена", color = muted) }
            }
        }
    }
}
