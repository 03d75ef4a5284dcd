package ru.dravovex.client

import java.net.Inet4Address
import java.net.InetAddress

/** CIDR-подсеть. */
data class Net(val addr: InetAddress, val prefix: Int) {
    override fun toString() = "${addr.hostAddress}/$prefix"

    companion object {
        fun parse(s: String): Net {
            val t = s.trim()
            val slash = t.indexOf('/')
            val host = if (slash >= 0) t.substring(0, slash) else t
            val addr = InetAddress.getByName(host)
            val prefix = if (slash >= 0) t.substring(slash + 1).toInt()
            else if (addr is Inet4Address) 32 else 128
            return Net(addr, prefix)
        }
    }
}
