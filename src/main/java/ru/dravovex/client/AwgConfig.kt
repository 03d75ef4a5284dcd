package ru.dravovex.client

import android.util.Base64
import java.io.IOException
import java.net.Inet6Address
import java.net.InetAddress
import java.util.Locale

/**
 * Парсер клиентского конфига AmneziaWG (.conf): секции [Interface] / [Peer], строки «K = V».
 * Ключи хранятся в исходном регистре, повторы (напр. несколько AllowedIPs) сохраняются;
 * Address/AllowedIPs/DNS допускают списки через запятую.
 * [toUapi] сериализует конфиг в UAPI wireguard-go (ключи — в hex).
 */
class AwgConfig private constructor(
    /** Пары ключ-значение секции [Interface] в исходном регистре. */
    val iface: List<Pair<String, String>>,
    val peers: List<List<Pair<String, String>>>,
) {
    /** Все значения интерфейсного ключа, разобранные по запятой ([split]). */
    private fun ifaceAll(key: String): List<String> =
        iface.filter { it.first.equals(key, ignoreCase = true) }
            .flatMap { split(it.second) }

    /** Последнее значение интерфейсного ключа, обрезанное по краям. */
    private fun ifaceOne(key: String): String? =
        iface.lastOrNull { it.first.equals(key, ignoreCase = true) }?.second?.trim()

    /** Адреса интерфейса (Address). */
    fun getAddresses(): List<Net> = ifaceAll("Address").map { Net.parse(it) }

    /** DNS-серверы интерфейса; значения, которые не удалось разрешить, отброшены. */
    fun getDns(): List<InetAddress> =
        ifaceAll("DNS").mapNotNull { runCatching { InetAddress.getByName(it) }.getOrNull() }
            .filter { it.hostAddress?.firstOrNull()?.let(Char::isDigit) == true || it.hostAddress?.firstOrNull() == ':' }

    /** MTU интерфейса; если не задан или не число — 1280. */
    fun getMtu(): Int =
        ifaceOne("MTU")?.toIntOrNull() ?: 1280

    /** CIDR из AllowedIPs всех [Peer]-секций. Неразборные записи отброшены. */
    fun getAllowedIps(): List<Net> =
        peers.flatMap { peer ->
            peer.filter { it.first.equals("AllowedIPs", ignoreCase = true) }
                .flatMap { split(it.second) }
        }.mapNotNull { runCatching { Net.parse(it) }.getOrNull() }

    /** Хост endpoint первого [Peer], у которого он задан; null, если endpoint нет нигде. */
    fun getEndpointHost(): String? {
        for (peer in peers) {
            // If a peer lists Endpoint more than once, the last one is used.
            val ep = peer.lastOrNull { it.first.equals("Endpoint", ignoreCase = true) }?.second?.trim()
                ?: continue // пир без endpoint пропускаем
            return hostPort(ep).first
        }
        return null
    }

    /**
     * Сериализует конфиг в UAPI wireguard-go. [resolve] разрешает хост endpoint в IP-адрес.
     * Пиры без PublicKey пропускаются; PersistentKeepalive по умолчанию — 25.
     *
     * @throws IOException
     */
    @Throws(IOException::class)
    fun toUapi(resolve: (String) -> InetAddress): String {
        val sb = StringBuilder()
        for ((k, v) in iface) {
            when (k.lowercase(Locale.ROOT)) {
                "privatekey" -> sb.append("private_key=").append(keyHex(v)).append('\n')
                // булевы ключи: в UAPI передаются как 1/0
                "randomtrailers", "disablecookies" ->
                    sb.append(snake(k)).append('=').append(uapiBool(v)).append('\n')
                "listenport" -> sb.append("listen_port=").append(v.trim()).append('\n')
                "headerprotectionkey" ->
                    sb.append("header_protection_key=").append(keyHex(v)).append('\n')
                "address", "dns", "mtu", "table", "saveconfig",
                "fwmark", "postup", "postdown",
                "excludedapplications", "includedapplications",
                "preup", "predown" -> { } // в UAPI не входит
                else -> sb.append(snake(k)).append('=').append(v.trim()).append('\n') // остальное — как есть, в snake_case
            }
        }
        // Interface keys must all be written before this line. After it, the first public_key
        // begins peer configuration, and replace_peers drops any peers the device already has.
        sb.append("replace_peers=true\n")
        for (peer in peers) {
            // A peer without PublicKey is skipped whole, including its endpoint and allowed IPs.
            // If several PublicKey lines exist, the last one wins.
            val pub = peer.lastOrNull { it.first.equals("PublicKey", ignoreCase = true) } ?: continue
            sb.append("public_key=").append(keyHex(pub.second)).append('\n')
            peer.lastOrNull { it.first.equals("PresharedKey", ignoreCase = true) }?.let {
                sb.append("preshared_key=").append(keyHex(it.second)).append('\n')
            }
            peer.lastOrNull { it.first.equals("Endpoint", ignoreCase = true) }?.let {
                val (host, port) = hostPort(it.second.trim())
                // The endpoint is written as a literal IP, so the host is resolved here. Any
                // exception from resolve propagates to the caller.
                val ip = resolve(host)
                // IPv6 needs brackets to separate it from the port, e.g. [2001:db8::1]:51820.
                val h = if (ip is Inet6Address) "[${ip.hostAddress}]" else ip.hostAddress
                sb.append("endpoint=").append(h).append(':').append(port).append('\n')
            }
            val ka = peer.lastOrNull { it.first.equals("PersistentKeepalive", ignoreCase = true) }
            // Without PersistentKeepalive, 25 is sent. A given value is passed through unchecked.
            sb.append("persistent_keepalive_interval=")
                .append(if (ka == null) "25" else ka.second.trim())
                .append('\n')
            // This follows this peer's public_key, so only this peer's old allowed IPs are
            // replaced and not accumulated.
            sb.append("replace_allowed_ips=true\n")
            for (ai in peer.filter { it.first.equals("AllowedIPs", ignoreCase = true) }
                .flatMap { split(it.second) }) {
                // Unlike getAllowedIps, an entry Net.parse rejects is not dropped here; its
                // exception propagates.
                sb.append("allowed_ip=").append(Net.parse(ai)).append('\n')
            }
        }
        return sb.toString()
    }

    companion object {
        fun parse(text: String): AwgConfig {
            val iface = ArrayList<Pair<String, String>>() // ключи в исходном регистре
            val peers = ArrayList<MutableList<Pair<String, String>>>()
            // имя текущей секции в нижнем регистре
            var section = ""

            text.lines().forEach { raw ->
                // отрезаем комментарий после '#'
                val line = raw.substringBefore('#').trim()
                if (line.isEmpty()) return@forEach
                if (line.startsWith("[")) { // заголовок секции
                    // "[Peer]" becomes "peer", so section names match regardless of case.
                    section = line.trim('[', ']').trim().lowercase(Locale.ROOT)
                    if (section == "peer") { // каждая [Peer] — новый пир
                        peers.add(mutableListOf())
                    }
                    return@forEach
                }
                val eq = line.indexOf('=')
                // -1 means no '=' and 0 means an empty key. The first '=' splits the line, so
                // "PublicKey = abc=" keeps "abc=" as the value.
                if (eq < 1) return@forEach // строка без ключа пропускается
                val k = line.substring(0, eq).trim()
                val v = line.substring(eq + 1).trim()
                val pair = k to v
                when (section) {
                    "interface" -> iface.add(pair)
                    "peer" -> peers[peers.lastIndex].add(pair)
                    // пары вне [Interface]/[Peer] пропускаются
                }
            }

            val hasKey = iface.any { it.first.equals("PrivateKey", true) }
            // require throws IllegalArgumentException, not IOException.
            require(hasKey) { "В конфиге нет PrivateKey" }
            require(peers.isNotEmpty()) { "В конфиге нет [Peer]" }
            return AwgConfig(iface, peers)
        }

        /** Список через запятую — в обрезанные непустые элементы. */
        private fun split(v: String): List<String> =
            v.split(',').map { it.trim() }.filter { it.isNotEmpty() }

        /** Base64-ключ (32 байта) — в hex нижним регистром для UAPI. */
        @Throws(IOException::class)
        private fun keyHex(b64: String): String {
            val raw = Base64.decode(b64.trim(), Base64.DEFAULT)
            // Only 32-byte keys are accepted, giving 64 hex characters.
            require(raw.size == 32) { "Неверный ключ в конфиге" }
            // For a Byte, %02x prints its unsigned value, so -1 becomes "ff".
            return raw.joinToString("") { "%02x".format(it) }
        }

        /** camelCase -> snake_case ("ListenPort" -> "listen_port"). */
        private fun snake(k: String): String = buildString {
            k.trim().forEachIndexed { i, c ->
                if (c.isUpperCase() && i > 0 && k[i - 1].isLowerCase()) append('_')
                append(c.lowercaseChar())
            }
        }

        /** Булево значение из .conf — в UAPI-форму "1"/"0". */
        private fun uapiBool(v: String): String {
            // Anything outside this set, including typos, maps to "0".
            val truthy = setOf("on", "1", "true", "t", "yes")
            return if (v.trim().lowercase(Locale.ROOT) in truthy) "1" else "0"
        }

        /**
         * Разбор endpoint на хост и порт (IPv6 — в скобках, `[addr]:port`);
         * порт — хвост после последнего ':'.
         */
        private fun hostPort(ep: String): Pair<String, String> = if (ep.startsWith("[")) {
            val end = ep.indexOf(']')
            // end + 2 skips "]:", so "[::1]:51820" gives "::1" and "51820".
            ep.substring(1, end) to ep.substring(end + 2)
        } else {
            val colon = ep.lastIndexOf(':')
            ep.substring(0, colon) to ep.substring(colon + 1)
        }
    }
}
