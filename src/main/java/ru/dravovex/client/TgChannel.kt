package ru.dravovex.client

import android.content.Context
import android.content.Intent
import android.net.Uri

object TgChannel {
    // Пакеты Telegram-клиентов, которые ищем на устройстве.
    val PACKAGES = listOf(
        "org.telegram.messenger",
        "org.telegram.messenger.web",
        "org.thunderdog.challegram",
        "org.telegram.plus",
    )

    fun installed(ctx: Context): List<String> = PACKAGES.filter {
        // getPackageInfo throws for an absent package, which counts as not installed; results keep
        // the order of PACKAGES.
        try { ctx.packageManager.getPackageInfo(it, 0); true } catch (_: Throwable) { false }
    }

    fun needed(): Boolean {
        val s = Tunnel.state.value
        return s !is VpnState.Up && s !is VpnState.Connecting
    }

    @Volatile private var started = false

    fun start(ctx: Context) {
        if (!needed()) return
        // The flag is set before the intent is sent, so it stays true even if
        // startForegroundService throws and runCatching swallows the error.
        started = true
        runCatching {
            ctx.startForegroundService(
                Intent(ctx, DravoVexService::class.java).setAction("ru.dravovex.client.TG_START")
            )
        }
    }

    fun stop(ctx: Context) {
        if (!started && !Tunnel.tgOnly.value) return
        started = false
        runCatching {
            ctx.startService(
                Intent(ctx, DravoVexService::class.java).setAction("ru.dravovex.client.TG_STOP")
            )
        }
    }

    /** t.me/name?start=x → tg://resolve?domain=name&start=x */
    fun tgUri(url: String): Uri? = runCatching {
        val u = Uri.parse(url)
        val domain = u.pathSegments.firstOrNull() ?: return null
        // Any host other than t.me returns null, and so does any exception raised inside the
        // block, through getOrNull.
        if (u.host != "t.me") return null
        Uri.Builder().scheme("tg").authority("resolve").appendQueryParameter("domain", domain)
            .apply { u.getQueryParameter("start")?.let { appendQueryParameter("start", it) } }
            .build()
    }.getOrNull()
}
