/*
 * Runs the VPN service that intents drive: a start picks connect, disconnect or the Telegram-only
 * channel. Every action is queued through work(), which cancels and joins the previous job and
 * closes the tunnel before the next one starts. Connecting parses the stored key and tries each
 * candidate server address with a fresh tun and engine until a handshake shows up. After that,
 * watch() polls the engine once a second and may send run() round again. The service shares state
 * with the UI only through Tunnel's flows and the Journal, and close() is the single teardown for
 * the engine, the xray core, the tun and those flows.
 */
package ru.dravovex.client

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import awg.AwgEngine
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import libv2ray.CoreController
import org.json.JSONArray
import org.json.JSONObject

/**
 * VPN-служба: туннель AmneziaWG (CONNECT / DISCONNECT) и канал только для Telegram
 * (TG_START / TG_STOP). Состояние отдаёт наружу через [Tunnel].
 */
class DravoVexService : VpnService() {
    /**
     * SupervisorJob stops one failing job from cancelling the scope, so later commands can still
     * launch. The IO dispatcher is used because jobs make engine and network calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // Вся работа идёт цепочкой: новая команда ждёт, пока прежняя отменится и закроет туннель.
    private var job: Job? = null
    private var tun: ParcelFileDescriptor? = null
    /**
     * Engine handle from AwgEngine.turnOn. -1 means no engine is running, and close() only turns
     * off a handle of 0 or more.
     */
    private var handle = -1
    private var xray: CoreController? = null
    private lateinit var store: Store

    override fun onCreate() {
        super.onCreate()
        store = Store(this)
        // Journal.init returns at once after its first call, so the log file is read only once per
        // process.
        Journal.init(this)
        Servers.load(store)
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW)
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_DISCONNECT -> disconnect()
            ACTION_TG_START -> tgStart()
            // TG_STOP tears down only while the Telegram channel is the active mode, so it cannot
            // drop a normal tunnel.
            ACTION_TG_STOP -> if (Tunnel.tgOnly.value) work { down() }
            // Always-on VPN: the system starts the service without our action.
            SERVICE_INTERFACE -> if (store.wantConnected) connect() else stopSelf()
            else -> connect()
        }
        // Not sticky: if the process is killed, the system does not restart the service with a
        // null intent by itself.
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        Journal.add("Система отозвала разрешение VPN")
        disconnect()
    }

    override fun onDestroy() {
        // The scope is cancelled before close(), so running loops stop before the things they use
        // are torn down.
        scope.cancel()
        close()
        // A Failed state keeps its message on screen; any other state becomes Down.
        if (Tunnel.state.value !is VpnState.Failed) Tunnel._state.value = VpnState.Down
        super.onDestroy()
    }

    private fun work(block: suspend () -> Unit) {
        val prev = job
        // The new job waits until the old one has finished cancelling, then closes whatever it
        // left open, so two commands never drive the engine or tun at once. job is replaced at
        // once, so a third command chains onto the second.
        job = scope.launch { prev?.cancelAndJoin(); close(); block() }
    }

    private fun connect() {
        // Foreground is entered before any work, so the service meets the system's
        // foreground-start deadline.
        startForeground(NOTIF_ID, notification(getString(R.string.notif_connecting)))
        // A fresh Store: the split mode lives in each Store's own state, and the UI changes it in its own.
        store = Store(this)
        // wantConnected is what an always-on start checks in onStartCommand to decide between
        // connecting and stopping.
        store.wantConnected = true
        Tunnel._state.value = VpnState.Connecting()
        work { run() }
    }

    private fun disconnect() {
        // Cleared before teardown, so a later always-on start calls stopSelf instead of
        // connecting.
        store.wantConnected = false
        work { down() }
    }

    private fun down() {
        Tunnel._state.value = VpnState.Down
        Journal.add("Отключено")
        stopForeground(STOP_FOREGROUND_REMOVE)
        // stopSelf leads to onDestroy, which keeps Down because it is not Failed.
        stopSelf()
    }

    /** Engine off, tun closed, flows cleared. */
    @Synchronized
    private fun close() {
        // Synchronized because onDestroy calls close() on the main thread while jobs call it on
        // IO. Resetting handle after turnOff makes a second call skip the engine.
        if (handle >= 0) AwgEngine.turnOff(handle)
        handle = -1
        xray?.stopLoop(); xray = null
        // An error while closing the tun is ignored, so the flows below are still reset.
        runCatching { tun?.close() }; tun = null
        Tunnel._stuck.value = false
        Tunnel._speed.value = emptyList()
        Tunnel._latency.value = null
        Tunnel._tgOnly.value = false
    }

    private fun fail(msg: String) {
        // fail() leaves foreground but does not stop the service, and onDestroy keeps the Failed
        // state it sets.
        close()
        Journal.add("Ошибка: $msg")
        Tunnel._state.value = VpnState.Failed(msg)
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    /** Connects, then watches the tunnel; a drop with reconnect on connects again. */
    private suspend fun run() {
        while (true) {
            // The loop ends when up() gives up, having already called fail(), or when the next
            // work() cancels this coroutine.
            val addr = up() ?: return
            if (!watch(addr)) return
            // close() before the next up() frees the old engine handle and tun, so the new attempt
            // starts from nothing.
            close()
            Journal.add("Переподключение…")
            Tunnel._state.value = VpnState.Connecting()
        }
    }

    private suspend fun up(): InetAddress? {
        // A null config is parsed as an empty string, and any parse exception ends the attempt
        // through fail().
        val cfg = try { AwgConfig.parse(store.config.orEmpty()) } catch (e: Exception) {
            fail("Нет ключа — обновите подписку"); return null
        }
        val host = cfg.getEndpointHost() ?: run { fail("В ключе нет адреса сервера"); return null }
        // proto and serverMode are read from this service's Store. Reconnects reuse it; only
        // connect() builds a fresh one.
        val proto = store.proto
        val addrs = try { Servers.candidates(host, store.serverMode) } catch (e: Exception) {
            fail("Не удалось найти сервер $host"); return null
        }
        Journal.add("Pride VPN: старт, ${proto.title}, режим «${store.serverMode.title}»")
        // Candidates are tried in the order Servers.candidates returns them. Each gets its own tun
        // and engine, and a silent one is closed before the next.
        for (a in addrs) {
            val ip = a.hostAddress ?: continue
            Tunnel._state.value = VpnState.Connecting(server = ip, proto = proto)
            Journal.add("→ $ip" + if (Servers.isReserve(ip)) " (резерв)" else "")
            // Builder.establish() gives null when the app lacks VPN permission; that stops the
            // whole attempt rather than trying the next address.
            val fd = establish(cfg) ?: run { fail("Нет разрешения VPN"); return null }
            tun = fd
            val uapi = try { cfg.toUapi { a } } catch (e: Exception) {
                fail("Неверный ключ: ${e.message}"); return null
            }
            handle = AwgEngine.turnOn("awg0", fd.fd, uapi)
            if (handle < 0) { fail("Движок не принял ключ"); return null }
            // Polls for up to HANDSHAKE_WAIT (5000 ms) at 250 ms steps, about 20 checks, before
            // moving on to the next address.
            if (handshake(HANDSHAKE_WAIT)) {
                // Up starts with zero rx/tx and the connect time; watch() fills in the counters
                // later.
                Tunnel._state.value = VpnState.Up(0, 0, System.currentTimeMillis(), proto, ip, Servers.isReserve(ip))
                // Re-posting under the same NOTIF_ID replaces the connecting text with the
                // connected one.
                startForeground(NOTIF_ID, notification(getString(R.string.notif_connected)))
                Journal.add("Готово: подключено к $ip")
                return a
            }
            Journal.add("Нет ответа от $ip")
            close()
        }
        fail("Сервер не отвечает")
        return null
    }

    private fun establish(cfg: AwgConfig): ParcelFileDescriptor? {
        // MTU, addresses, DNS servers and routes all come from the parsed key.
        val b = Builder().setSession(getString(R.string.app_name)).setMtu(cfg.getMtu())
        cfg.getAddresses().forEach { b.addAddress(it.addr, it.prefix) }
        cfg.getDns().forEach { b.addDnsServer(it) }
        cfg.getAllowedIps().forEach { b.addRoute(it.addr, it.prefix) }
        // ONLY with an empty set leaves the tun open to all apps.
        when (store.splitMode) {
            // The Builder does not allow allowed and disallowed apps to be mixed, so only one list
            // is applied. runCatching skips packages that are not installed.
            SplitMode.ALL -> {}
            SplitMode.EXCLUDE -> store.excludedApps.forEach { runCatching { b.addDisallowedApplication(it) } }
            SplitMode.ONLY -> store.onlyApps.forEach { runCatching { b.addAllowedApplication(it) } }
        }
        return b.establish()
    }

    /**
     * Turns the engine's key=value dump into a map. "rx_bytes=1024" becomes rx_bytes to "1024",
     * lines without '=' are dropped, and a repeated key keeps its last value. A null dump gives an
     * empty map.
     */
    private fun engine(): Map<String, String> =
        AwgEngine.getConfig(handle).orEmpty().lines().filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }

    private suspend fun handshake(waitMs: Long): Boolean {
        val end = System.currentTimeMillis() + waitMs
        while (System.currentTimeMillis() < end) {
            // A missing or unparsable handshake time counts as 0, meaning no handshake yet.
            if ((engine()["last_handshake_time_sec"]?.toLongOrNull() ?: 0) > 0) return true
            delay(250)
        }
        return false
    }

    /** Once a second: traffic, speed, latency, the stuck flag. True = reconnect. */
    private suspend fun watch(addr: InetAddress): Boolean {
        var last: Speed? = null
        while (true) {
            // The delay comes first, so the first sample is taken a second after connecting.
            delay(1000)
            val e = engine()
            val rx = e["rx_bytes"]?.toLongOrNull() ?: 0
            val tx = e["tx_bytes"]?.toLongOrNull() ?: 0
            (Tunnel.state.value as? VpnState.Up)?.let { Tunnel._state.value = it.copy(rx = rx, tx = tx) }
            // Speed entries are per-second deltas of the cumulative counters: rx 5000 then 7000
            // gives 2000. takeLast(60) keeps the last minute. The first pass only records a
            // baseline.
            last?.let { Tunnel._speed.value = (Tunnel.speed.value + Speed(rx - it.rx, tx - it.tx)).takeLast(60) }
            last = Speed(rx, tx)
            // A negative tcpPing result is published as null latency.
            Tunnel._latency.value = Servers.tcpPing(addr).takeIf { it >= 0 }
            val stuck = isStuck(e["last_handshake_time_sec"]?.toLongOrNull() ?: 0, System.currentTimeMillis() / 1000)
            // The Journal gets a line only when the stuck flag flips, not every second.
            if (stuck != Tunnel.stuck.value) {
                Tunnel._stuck.value = stuck
                Journal.add(if (stuck) "Нет ответа от сервера" else "Связь восстановлена")
            }
            // With reconnect off, the loop keeps watching, and stuck clears again if handshakes
            // resume.
            if (stuck && store.reconnect) return true
        }
    }

    // ————— канал только для Telegram —————
    private fun tgStart() {
        // Started as a foreground service: the system wants startForeground even when it stops at once.
        startForeground(NOTIF_ID, notification(getString(R.string.notif_tg)))
        // When needed() is false, foreground is dropped right after being entered and no tun is
        // built.
        if (!TgChannel.needed()) { stopForeground(STOP_FOREGROUND_REMOVE); return }
        work {
            val apps = TgChannel.installed(this)
            // A default IPv4 route captures all traffic of the apps allowed below, and only
            // theirs.
            val b = Builder().setSession("Telegram").setMtu(1500)
                .addAddress(InetAddress.getByName("10.111.0.2"), 32)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            apps.forEach { runCatching { b.addAllowedApplication(it) } }
            // With no allowed app, the tun would take every app's traffic, so an empty list builds
            // nothing.
            val fd = if (apps.isEmpty()) null else b.establish()
            if (fd == null) {
                Journal.add("Telegram: канал не запущен")
                stopForeground(STOP_FOREGROUND_REMOVE)
                return@work
            }
            // tun and xray are kept in fields so that close() can stop them on the next command.
            tun = fd
            xray = XrayCore.controller(this).also { it.startLoop(xrayConfig(), fd.fd) }
            Tunnel._tgOnly.value = true
            Journal.add("Telegram: канал через ${Servers.HOST}")
        }
    }

    /** Telegram traffic through the own hosts over TLS, each with its SNI. */
    private fun xrayConfig(): String {
        // Builds one HTTP outbound per host on port 443 over TLS, tagged by index: hosts [a, b]
        // give h0 and h1. The SNI comes from tgSni, or falls back to the host name.
        val out = JSONArray()
        Servers.hosts.forEachIndexed { i, h ->
            out.put(JSONObject().put("tag", "h$i").put("protocol", "http")
                .put("settings", JSONObject().put("servers", JSONArray().put(JSONObject().put("address", h).put("port", 443))))
                .put("streamSettings", JSONObject().put("security", "tls")
                    .put("tlsSettings", JSONObject().put("serverName", Servers.tgSni[h] ?: h))))
        }
        // A single tun inbound feeds those outbounds.
        return JSONObject()
            .put("inbounds", JSONArray().put(JSONObject().put("protocol", "tun")))
            .put("outbounds", out)
            .toString()
    }

    private fun notification(text: String): Notification {
        // Request codes 0 and 1 keep the two PendingIntents apart. FLAG_IMMUTABLE is required for
        // PendingIntents on current Android.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE
        )
        val stop = PendingIntent.getService(
            this, 1, Intent(this, DravoVexService::class.java).setAction(ACTION_DISCONNECT), PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, getString(R.string.disconnect), stop).build())
            .build()
    }

    companion object {
        const val ACTION_DISCONNECT = "ru.dravovex.client.DISCONNECT"
        const val ACTION_TG_START = "ru.dravovex.client.TG_START"
        const val ACTION_TG_STOP = "ru.dravovex.client.TG_STOP"
        private const val CHANNEL = "vpn"
        private const val NOTIF_ID = 1
        /**
         * HANDSHAKE_WAIT is in ms, while STUCK_AFTER and isStuck use seconds. With last 1000, now
         * 1181 gives 181 > 180 and is stuck; now 1180 is not; a last value of 0 is always stuck.
         */
        private const val HANDSHAKE_WAIT = 5_000L
        /** Older than this, the last handshake means the server stopped answering. */
        const val STUCK_AFTER = 180L

        /** No handshake at all, or one older than [STUCK_AFTER] seconds. */
        fun isStuck(lastHandshakeSec: Long, nowSec: Long) =
            lastHandshakeSec <= 0 || nowSec - lastHandshakeSec > STUCK_AFTER
    }
}
