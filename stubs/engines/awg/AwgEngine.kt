// Stand-in for the AmneziaWG engine (wireguard-go with AmneziaWG's options), which no registry
// serves in a form this code can drive. It takes the tun's descriptor and the UAPI text, checks
// them, and answers the UAPI state (counters, last handshake); it moves no packets, so the
// counters stay at zero. A peer whose endpoint address is in [silent] never completes a
// handshake, as a server that does not answer.
package awg

import java.util.concurrent.ConcurrentHashMap

object AwgEngine {
    private class Dev(val uapi: String, val endpoints: List<String>, val started: Long)

    private val devs = ConcurrentHashMap<Int, Dev>()
    @Volatile private var next = 1

    /** Endpoint addresses (without port) that do not answer; empty unless a caller sets it. */
    val silent: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Brings the device up; returns its handle, or -1 when the descriptor or the UAPI is wrong. */
    @Synchronized
    fun turnOn(ifName: String, tunFd: Int, uapi: String): Int {
        if (ifName.isBlank() || tunFd < 0) return -1
        val kv = uapi.lines().filter { it.isNotBlank() }.map { it.substringBefore('=') to it.substringAfter('=') }
        val hex = Regex("^[0-9a-f]{64}$")
        if (kv.none { it.first == "private_key" && hex.matches(it.second) }) return -1
        val keys = kv.filter { it.first == "public_key" }
        if (keys.isEmpty() || keys.any { !hex.matches(it.second) }) return -1
        val endpoints = kv.filter { it.first == "endpoint" }.map { it.second.substringBeforeLast(':').trim('[', ']') }
        val h = next++
        devs[h] = Dev(uapi, endpoints, System.currentTimeMillis() / 1000)
        return h
    }

    fun turnOff(handle: Int) { devs.remove(handle) }

    /** UAPI "get" answer for the device, or null when no such device is up. */
    fun getConfig(handle: Int): String? {
        val d = devs[handle] ?: return null
        val answered = d.endpoints.isNotEmpty() && d.endpoints.none { it in silent }
        return buildString {
            append(d.uapi.trimEnd()).append('\n')
            append("rx_bytes=0\ntx_bytes=0\n")
            // Reports the current time on every get while the peer answers, whereas wireguard-go
            // reports the time of the last completed handshake, which stays fixed between
            // handshakes.
            append("last_handshake_time_sec=").append(if (answered) System.currentTimeMillis() / 1000 else 0).append('\n')
            append("last_handshake_time_nsec=0\n")
        }
    }
}
