package ru.dravovex.client

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val RU = Locale("ru")

// Remaining whole days until expiry, rounded up; null when there is no expiry.
fun daysLeft(d: Device, now: Long) = d.expiresAt?.let { maxOf(0L, (it - now + 86399) / 86400) }

fun bytes(n: Long) = when {
    n >= 1_073_741_824 -> String.format(Locale.US, "%.2f", n / 1_073_741_824.0) to "ГБ"
    n >= 1_048_576 -> String.format(Locale.US, "%.1f", n / 1_048_576.0) to "МБ"
    else -> "${n / 1024}" to "КБ"
}

fun rate(bps: Long) = when {
    // Input is bytes per second shown as bits: 150000 B/s becomes 1.2 Мбит/с, and anything below
    // 125 B/s reads 0.
    bps * 8 >= 1_000_000 -> String.format(Locale.US, "%.1f Мбит/с", bps * 8 / 1e6)
    bps * 8 >= 1_000 -> "${bps * 8 / 1_000} Кбит/с"
    else -> "0 Кбит/с"
}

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
    // 21 takes one and 22 takes few, while 11 and 12 fall to many.
    return when {
        m10 == 1L && m100 != 11L -> one
        m10 in 2..4 && m100 !in 12..14 -> few
        else -> many
    }
}

fun dayWord(n: Long) = plural(n, "день", "дня", "дней")

fun dateLong(sec: Long) = SimpleDateFormat("d MMMM yyyy, HH:mm", RU).format(Date(sec * 1000))

fun dateShort(sec: Long) = SimpleDateFormat("dd.MM", RU).format(Date(sec * 1000))

fun latencyColor(ms: Long?) = when {
    ms == null -> Line
    ms < 120 -> Ok
    ms < 300 -> Warn
    else -> Bad
}

fun maskPhone(p: String): String {
    val digits = p.filter { it.isDigit() }
    // Fewer than 11 digits are returned unmasked, exactly as given.
    return if (digits.length < 11) p
    else "+${digits[0]} ${digits.substring(1, 4)} ***-**-${digits.takeLast(2)}"
}

/**
 * Turning off stores the current mode in splitLast so turning on restores it; a call matching the
 * current state returns before restarting the tunnel.
 */
fun setSplitEnabled(store: Store, ctx: Context, on: Boolean) {
    val enabled = store.splitMode != SplitMode.ALL
    if (on == enabled) return
    val next = if (on) store.splitLast else SplitMode.ALL
    if (!on) store.splitLast = store.splitMode
    store.splitMode = next
    Tunnel.restartIfRunning(ctx)
}

fun tunnelLabel(store: Store) = when (store.splitMode) {
    SplitMode.ALL -> "Все приложения"
    SplitMode.EXCLUDE -> store.excludedApps.size.let { n ->
        if (n == 0) "Все приложения" else "Кроме $n ${plural(n.toLong(), "приложения", "приложений", "приложений")}"
    }
    SplitMode.ONLY -> store.onlyApps.size.let { n ->
        if (n == 0) "Все приложения" else "Только $n ${plural(n.toLong(), "приложение", "приложения", "приложений")}"
    }
}
