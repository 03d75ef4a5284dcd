// Stand-in for the kernel's tun device: under Robolectric `VpnService.Builder.establish()`
// returns null, so this shadow (named in robolectric.properties) hands the service a real
// descriptor, of an empty file, and keeps what the builder was given in `last`. As on a phone,
// it gives none while the app has no VPN consent.
package ru.dravovex.client

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(VpnService.Builder::class)
class ShadowTunBuilder {
    @RealObject private lateinit var real: VpnService.Builder

    /** What reached the tun: addresses, routes, DNS, MTU and the apps let in or kept out. */
    data class Tun(
        val addresses: List<String>, val routes: List<String>, val dns: List<String>, val mtu: Int,
        val allowed: List<String>, val disallowed: List<String>,
    )

    private val allowed = mutableListOf<String>()
    private val disallowed = mutableListOf<String>()

    @Implementation
    fun addAllowedApplication(pkg: String) = app(pkg, allowed, disallowed)

    @Implementation
    fun addDisallowedApplication(pkg: String) = app(pkg, disallowed, allowed)

    // The system checks that the app is installed (Robolectric has no package service for it)
    // and refuses to mix the two lists.
    private fun app(pkg: String, to: MutableList<String>, other: List<String>): VpnService.Builder {
        /**
         * Mixing the lists fails here with IllegalStateException, where Android's Builder throws
         * UnsupportedOperationException.
         */
        check(other.isEmpty())
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(pkg, 0)
        to += pkg
        return real
    }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
        val cfg = ReflectionHelpers.getField<Any>(real, "mConfig")
        fun strings(o: Any, f: String) = ReflectionHelpers.getField<List<Any>?>(o, f).orEmpty().map { it.toString() }
        last = Tun(
            strings(real, "mAddresses"), strings(real, "mRoutes").map { it.substringBefore(" ") },
            strings(cfg, "dnsServers"), ReflectionHelpers.getField(cfg, "mtu"), allowed.toList(), disallowed.toList(),
        )
        val f = File.createTempFile("tun", null).apply { deleteOnExit() }
        // Reads on this file end at once with end-of-file, where a tun descriptor waits for
        // packets.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    companion object {
        @Volatile var last: Tun? = null
    }
}
