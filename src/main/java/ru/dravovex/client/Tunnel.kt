/*
 * Publishes the tunnel's state, a stuck flag, speed samples, latency and a Telegram-only flag as
 * read-only StateFlows, backed by internal mutable flows. It sends intents to DravoVexService to
 * connect or disconnect, and the current _state decides whether an intent goes out.
 */
package ru.dravovex.client

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Состояние туннеля наружу и команды сервису.
 */
object Tunnel {
    internal val _state = MutableStateFlow<VpnState>(VpnState.Down)
    val state: StateFlow<VpnState> = _state

    internal val _stuck = MutableStateFlow(false)
    val stuck: StateFlow<Boolean> = _stuck

    internal val _speed = MutableStateFlow<List<Speed>>(emptyList())
    val speed: StateFlow<List<Speed>> = _speed

    internal val _latency = MutableStateFlow<Long?>(null)
    val latency: StateFlow<Long?> = _latency

    internal val _tgOnly = MutableStateFlow(false)
    val tgOnly: StateFlow<Boolean> = _tgOnly

    fun connect(ctx: Context) {
        val i = Intent(ctx, DravoVexService::class.java).setAction("ru.dravovex.client.CONNECT")
        // connect sends the intent whatever the state, and restartIfRunning relies on that to send
        // CONNECT again to a tunnel that is already running.
        ctx.startForegroundService(i)
    }

    fun disconnect(ctx: Context) {
        // When the state is already Down, no intent is sent at all.
        if (_state.value is VpnState.Down) return
        ctx.startService(Intent(ctx, DravoVexService::class.java).setAction("ru.dravovex.client.DISCONNECT"))
    }

    /** Поднимаем заново, если туннель поднят или поднимается. */
    fun restartIfRunning(ctx: Context) {
        if (_state.value is VpnState.Up || _state.value is VpnState.Connecting) connect(ctx)
    }
}
