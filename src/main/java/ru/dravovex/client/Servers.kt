package ru.dravovex.client

import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

import okhttp3.Dns
import okhttp3.OkHttpClient

/**
 * Адреса серверов. Для своих доменов к первой A-записи добавляются свои
 * IPv4; для чужих берётся весь системный набор IPv4.
 *
 * Резервные IP и домены сохраняются в Store и переживают перезапуски.
 */
object Servers {
    /** Зашитый запасной домен. */
    const val DEFAULT_HOST = "reserve.example"

    /** Основной домен; первый в списке по умолчанию. */
    const val MAIN_HOST = "main.example"

    /** Свои домены по приоритету (1-й — главный). */
    @Volatile var hosts: List<String> = listOf(MAIN_HOST, DEFAULT_HOST)
    /** SNI по хостам. Пусто = SNI не задан. */
    @Volatile var tgSni: Map<String, String> = emptyMap()
    /** Встроенные IP серверов, действуют до загрузки сохранённых. */
    val BUILTIN = listOf("203.0.113.10")

    /** Резервы по убыванию приоритета; ips[0] — основной IP серверов. */
    @Volatile var ips: List<String> = BUILTIN

    private val IPV4 =
        Regex("^(25[0-5]|2[0-4]\\d|1?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}$")
    /**
     * Lowercase only, and at least one dot is required, so a bare label like "localhost" is
     * rejected.
     */
    private val HOSTNAME =
        Regex("^[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?)+$")

    /** Первый приоритетный домен — опорный. */
    val HOST: String get() = hosts.first()

    /** Свои ли это домены. */
    private fun isOwn(h: String): Boolean =
        hosts.contains(h) || h == DEFAULT_HOST || h == MAIN_HOST

    fun load(store: Store) {
        // An empty saved list keeps BUILTIN rather than leaving no IPs.
        store.serverIps.takeIf { it.isNotEmpty() }?.let { ips = it }
        val saved = store.serverHosts
        if (saved.isNotEmpty()) hosts = withDefault(saved)
        tgSni = store.tgSni
    }

    /** Зашитый домен всегда держим последним-запасным. */
    private fun withDefault(l: List<String>): List<String> =
        (l - DEFAULT_HOST + DEFAULT_HOST).distinct()

    /** Принять домены и sni, сохранить в Store. */
    fun saveHosts(store: Store, list: List<String>, sni: Map<String, String>) {
        // Trim and lowercase come before matching because HOSTNAME accepts no capitals; the cap of
        // 5 applies after duplicates are removed.
        val clean = list.map { it.trim().lowercase() }
            .filter { HOSTNAME.matches(it) }.distinct().take(5)
        if (clean.isNotEmpty()) {
            val next = withDefault(clean)
            if (next != hosts) { hosts = next }
            // load() adds DEFAULT_HOST back through withDefault.
            store.serverHosts = clean   // сохраняем без зашитого домена
        }
        // sni валидируем той же маской hostname; мусор отбрасываем.
        val cleanSni = sni.mapValues { it.value.trim().lowercase() }
            .filterValues { HOSTNAME.matches(it) }
        // An empty or fully invalid map never clears the current SNI.
        if (cleanSni.isNotEmpty() && cleanSni != tgSni) {
            tgSni = cleanSni
            store.tgSni = cleanSni
        }
    }

    /** Поднять домен на первое место. */
    fun promote(host: String) {
        // Read once so the check and the rebuild use the same list.
        val cur = hosts
        if (cur.first() != host && cur.contains(host))
            hosts = listOf(host) + (cur - host)
        // чужой host не трогаем
    }

    fun save(store: Store, list: List<String>) {
        val clean = list.map { it.trim() }
            .filter { IPV4.matches(it) }
        // An empty or fully invalid list keeps the current IPs.
        if (clean.isNotEmpty() && clean != ips) {
            ips = clean
            store.serverIps = clean
        }
    }

    /** Не основной ли это IP (резерв). */
    fun isReserve(ip: String): Boolean = ips.drop(1).contains(ip)

    /** Кандидаты для подключения. Свой домен — первая A-запись + свои IP;
     *  чужой — все IPv4 из системного DNS. */
    fun candidates(host: String, mode: ServerMode = ServerMode.AUTO): List<InetAddress> {
        // A DNS failure becomes an empty list, so own hosts still get their own IPs.
        val resolved = runCatching {
            InetAddress.getAllByName(host).filterIsInstance<Inet4Address>()
        }.getOrDefault(emptyList())
        if (!isOwn(host)) {
            // пустой результат — ошибка, а не пустой список
            if (resolved.isEmpty()) throw UnknownHostException(host)
            return resolved
        }
        val reserves = ips.map { InetAddress.getByName(it) }
        // A-запись вместе со своими IP без повторов; MAIN — только первый,
        // RESERVE — свои IP кроме основного
        return when (mode) {
            // DNS [A, B] with ips [A, C] gives [A, C].
            ServerMode.AUTO -> (resolved.take(1) + reserves).distinctBy { it.hostAddress }
            // If DNS failed, this is ips[0].
            ServerMode.MAIN -> (resolved.take(1) + reserves).distinctBy { it.hostAddress }.take(1)
            // With a single IP there is no reserve, so that IP is used.
            ServerMode.RESERVE -> reserves.drop(1).ifEmpty { reserves }
        }
    }

    /** Ленивый HTTP-клиент, разрешающий имена через candidates. */
    val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .dns(object : Dns {
                // OkHttp uses AUTO here and tries the addresses in list order.
                override fun lookup(hostname: String): List<InetAddress> =
                    candidates(hostname)
            })
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /** Latency через TCP connect. -1 → недоступен. */
    fun tcpPing(ip: InetAddress, port: Int = 443, timeoutMs: Int = 3000): Long = try {
        // use closes the socket even when connect times out or fails.
        Socket().use { s ->
            val t = System.nanoTime()
            s.connect(InetSocketAddress(ip, port), timeoutMs)
            (System.nanoTime() - t) / 1_000_000
        }
    } catch (e: Exception) { -1L }
}
