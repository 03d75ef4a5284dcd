/*
 * Mirrors the VPN state on a quick-settings tile and toggles it on tap. While the tile is visible,
 * a coroutine redraws it from Tunnel.state and Tunnel.stuck until onStopListening cancels that
 * coroutine. A tap disconnects a tunnel that is up or connecting. Otherwise it connects only if
 * canConnect passes, and it opens MainActivity when that check fails, when connect throws, or when
 * the state is still Down three seconds later. offer asks the system once to add the tile.
 */
package ru.dravovex.client

import android.app.PendingIntent
import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.net.VpnService
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Плитка в шторке быстрых настроек.
 *
 * Нажатие включает или выключает VPN без открытия приложения. Если подключиться
 * из плитки нельзя (нет входа, нет конфигурации или нужно системное разрешение VPN),
 * открываем приложение.
 */
class QuickTile : TileService() {

    /**
     * Collector of the tunnel flows, set in onStartListening and cancelled and cleared in
     * onStopListening.
     */
    private var watch: Job? = null

    override fun onStartListening() {
        super.onStartListening()
        // Cancelling any earlier collector first keeps a repeated start from leaving two
        // coroutines rendering the same tile.
        watch?.cancel()
        watch = CoroutineScope(Dispatchers.Main).launch {
            // combine emits the latest pair whenever either flow changes, so a change in the stuck
            // flag redraws the tile even when the state is unchanged.
            combine(Tunnel.state, Tunnel.stuck) { s, st -> s to st }
                .collect { (s, stuck) -> render(s, stuck) }
        }
    }

    override fun onStopListening() {
        watch?.cancel(); watch = null
        super.onStopListening()
    }

    private fun render(s: VpnState, stuck: Boolean) {
        val t = qsTile ?: return
        t.icon = Icon.createWithResource(this, R.drawable.ic_notif)
        t.label = getString(R.string.app_name)
        // Connecting shows as active, so a tap still reaches onClick and can cancel it.
        t.state = when (s) {
            is VpnState.Up -> Tile.STATE_ACTIVE
            is VpnState.Connecting -> Tile.STATE_ACTIVE
            else -> Tile.STATE_INACTIVE
        }
        // For example, Up with reserve set and stuck false gives the protocol title plus " ·
        // резерв". Stuck true replaces the whole text with "Нет связи".
        val sub = when (s) {
            is VpnState.Up -> if (stuck) "Нет связи" else s.proto.title + (if (s.reserve) " · резерв" else "")
            is VpnState.Connecting -> "Подключение…"
            is VpnState.Failed -> "Ошибка"
            VpnState.Down -> "Выключен"
        }
        // Tile subtitles exist only from API 29, and older versions still get the text through
        // contentDescription.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) t.subtitle = sub
        t.contentDescription = "Pride VPN: $sub"
        t.updateTile()
    }

    override fun onClick() {
        super.onClick()
        val s = Tunnel.state.value
        if (s is VpnState.Up || s is VpnState.Connecting) {
            Tunnel.disconnect(this)
            return
        }
        if (canConnect()) {
            // Сразу показать «Подключение…», не дожидаясь ответа от службы.
            showConnecting()
            // Any exception thrown while starting the tunnel is logged by its class name and sends
            // the user to the app instead.
            runCatching {
                Tunnel.connect(this)
            }.onFailure { e ->
                Journal.add("Плитка: запуск не удался — ${e.javaClass.simpleName}")
                openApp()
            }
            // Если спустя несколько секунд VPN так и не поднялся — открываем приложение.
            CoroutineScope(Dispatchers.Main).launch {
                delay(3000)
                // Only Down triggers the fallback, so Failed or a still-running connection leaves
                // the tile alone.
                if (Tunnel.state.value is VpnState.Down) openApp()
            }
        } else {
            openApp()
        }
    }

    private fun showConnecting() {
        val t = qsTile ?: return
        t.state = Tile.STATE_ACTIVE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) t.subtitle = "Подключение…"
        t.updateTile()
    }

    private fun canConnect(): Boolean {
        val store = Store(this)
        // Connecting from the tile needs a saved token, a non-blank config, and VpnService.prepare
        // returning null, which means VPN permission is already granted.
        return store.token != null && !store.config.isNullOrBlank() &&
            VpnService.prepare(this) == null
    }

    private fun openApp() {
        val intent = Intent(this, MainActivity::class.java)
            .setAction("ru.dravovex.client.CONNECT")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // На Android 14+ startActivityAndCollapse требует PendingIntent.
        val go = {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                val pi = PendingIntent.getActivity(
                    this, 1, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                startActivityAndCollapse(pi)
            } else {
                @Suppress("DEPRECATION") startActivityAndCollapse(intent)
            }
        }
        // На заблокированном экране сначала просим разблокировать устройство.
        if (isLocked) unlockAndRun { go() } else go()
    }

    companion object {
        /** Попросить систему добавить плитку (Android 13+). Можно вызвать откуда угодно. */
        fun offer(ctx: Context, store: Store) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
            if (store.tileOffered) return
            // The flag is saved before the request, so even a missing service or a thrown error
            // means the system is never asked again.
            store.tileOffered = true
            val sbm = ctx.getSystemService(StatusBarManager::class.java) ?: return
            runCatching {
                sbm.requestAddTileService(
                    ComponentName(ctx, QuickTile::class.java),
                    ctx.getString(R.string.app_name),
                    Icon.createWithResource(ctx, R.drawable.ic_notif),
                    ctx.mainExecutor,
                ) { /* результат нам не важен */ }
            }
        }
    }
}
