/*
 * The VPN connection is one of four states. Up carries traffic counters, a start time, the
 * protocol, the server and a reserve flag. Failed carries a message.
 */
package ru.dravovex.client

sealed class VpnState {
    data object Down : VpnState()
    data class Connecting(val server: String? = null, val proto: Proto? = null, val auto: Boolean = false) : VpnState()
    data class Up(
        val rx: Long, val tx: Long, val since: Long,
        val proto: Proto = Proto.AWG, val server: String = "",
        val reserve: Boolean = false,
    ) : VpnState()
    data class Failed(val msg: String) : VpnState()
}
