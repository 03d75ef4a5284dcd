/*
 * Tests the VPN tunnel end to end: consent, coming up, the connected screen and notification, and
 * disconnecting by button, notification action and revoke. It also covers falling over to the
 * reserve server, server mode, split tunneling, auto-connect, the Quick Settings tile and the
 * Telegram-only channel. Tunnel.state is the flow each test waits on; up() waits for VpnState.Up
 * and returns it. ShadowTunBuilder.last holds what the service handed the tun builder, and adding
 * an address to AwgEngine.silent makes that server stop answering.
 */
package ru.dravovex.client

import android.app.Activity
import android.app.NotificationManager
import android.net.VpnService
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performClick
import awg.AwgEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VpnTest : Host() {
    /**
     * Depends on node order: a clickable placed before the power button would make this press
     * something else.
     */
    private fun power() = ui.onAllNodes(hasClickAction())[1].performClick() // after the top bar's refresh

    private fun up(): VpnState.Up {
        until { Tunnel.state.value is VpnState.Up }
        return Tunnel.state.value as VpnState.Up
    }

    private fun connected() {
        consent()
        launch()
        see("Подписка до ", substring = true)
        power()
        up()
    }

    @Test
    fun powerButtonAsksConsentThenBringsTheTunnelUp() {
        launch()
        see("Подписка до ", substring = true)
        power()
        // Without consent the press opens the system consent activity that VpnService.prepare
        // names.
        val ask = opened()!!
        assertEquals(VpnService.prepare(app)!!.component, ask.component)
        consent()
        // consent() makes prepare return null, which ShadowTunBuilder needs before it hands out a
        // descriptor; RESULT_OK stands for the user accepting.
        scenario.onActivity { shadowOf(it).receiveResult(ask, Activity.RESULT_OK, null) }
        val s = up()
        assertEquals("127.0.0.1", s.server)
        assertFalse(s.reserve)
        see("Защищено")
        see("127.0.0.1 · RU")
        see("↓ ПРИНЯТО")
        until { Tunnel.latency.value != null }
        see("${Tunnel.latency.value} мс")
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.notif_connected), shadowOf(n).contentText)
        assertEquals(app.getString(R.string.disconnect), n.actions.single().title)
        assertEquals(listOf("10.8.0.2/32"), ShadowTunBuilder.last!!.addresses)
        assertEquals(listOf("0.0.0.0/0"), ShadowTunBuilder.last!!.routes)
        assertTrue(store.wantConnected)
    }

    @Test
    fun powerNotificationActionAndRevokeDisconnect() {
        connected()
        power()
        until { Tunnel.state.value == VpnState.Down }
        assertFalse(store.wantConnected)
        power()
        up()
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // Starts the service with the Disconnect action's intent, as a tap on it would.
        app.startService(shadowOf(n.actions.single().actionIntent).savedIntent)
        until { Tunnel.state.value == VpnState.Down }
        power()
        up()
        // onRevoke is the system's call when consent is withdrawn or another VPN takes over.
        system()!!.onRevoke()
        until { Tunnel.state.value == VpnState.Down }
        assertTrue(Tunnel.speed.value.isEmpty() && Tunnel.latency.value == null)
    }

    @Test
    fun dropFlagsStuckThenReconnectMovesToTheReserve() {
        // With reconnect off, a silent server only raises the stuck warning and the tunnel stays
        // Up.
        store.reconnect = false
        connected()
        // AwgEngine now reports a handshake time of 0 for the peer at 127.0.0.1.
        AwgEngine.silent += "127.0.0.1"
        see("Сервер не отвечает. Проверьте интернет.")
        assertTrue(Tunnel.state.value is VpnState.Up)
        vm().setReconnect(true)
        until(30) { (Tunnel.state.value as? VpnState.Up)?.server == "127.0.0.2" }
        assertTrue(up().reserve)
        assertFalse(Tunnel.stuck.value)
    }

    @Test
    fun serverModeDialogRestartsOnTheChosenAddresses() {
        connected()
        click("127.0.0.1 · RU")
        see("Автовыбор / резерв")
        click("Только резервный")
        until { (Tunnel.state.value as? VpnState.Up)?.server == "127.0.0.2" }
        assertEquals(ServerMode.RESERVE, store.serverMode)
        assertTrue(Journal.lines.value.any { "Режим сервера: Только резервный" in it })
        // MAIN mode keeps to the silent main server, so the tunnel ends Failed rather than moving
        // to the reserve.
        AwgEngine.silent += "127.0.0.1"
        vm().setServerMode(ServerMode.MAIN)
        until { Tunnel.state.value is VpnState.Failed }
    }

    @Test
    fun splitSettingsReachTheTun() {
        // ShadowTunBuilder looks the package up and fails on one that is not installed.
        install("ru.ozon.app.android")
        store.splitMode = SplitMode.EXCLUDE
        store.excludedApps = setOf("ru.ozon.app.android")
        connected()
        assertEquals(listOf("ru.ozon.app.android"), ShadowTunBuilder.last!!.disallowed)
        vm().store.splitMode = SplitMode.ONLY
        // New split settings reach the tun only through a restart.
        Tunnel.restartIfRunning(app)
        until { ShadowTunBuilder.last!!.disallowed.isEmpty() }
        assertTrue(ShadowTunBuilder.last!!.allowed.isEmpty())
        store.onlyApps = setOf("ru.ozon.app.android")
        Tunnel.restartIfRunning(app)
        until { ShadowTunBuilder.last!!.allowed == listOf("ru.ozon.app.android") }
    }

    @Test
    fun autoConnectOnStart() {
        store.autoConnect = true
        consent()
        launch()
        assertEquals("127.0.0.1", up().server)
    }

    @Test
    fun tileTogglesTheTunnelAndOpensTheAppWhenItCannot() {
        val tile = Robolectric.buildService(QuickTile::class.java).create().get()
        // Before consent and config the tile cannot connect, so it opens the app with the CONNECT
        // action.
        tile.onClick()
        until { opened(tile)?.action == "ru.dravovex.client.CONNECT" }
        consent()
        launch()
        until { vm().hasConfig() }
        tile.onClick()
        up()
        tile.onClick()
        until { Tunnel.state.value == VpnState.Down }
    }

    private fun opened(tile: QuickTile) = shadowOf(tile.application).nextStartedActivity

    @Test
    fun telegramOnlyChannelStartsAndStops() {
        install("org.telegram.messenger")
        consent()
        TgChannel.start(app)
        system()
        until { Tunnel.tgOnly.value }
        assertEquals(listOf("org.telegram.messenger"), ShadowTunBuilder.last!!.allowed)
        assertNotNull(go.Seq.context)
        assertEquals(app.getString(R.string.notif_tg), shadowOf(shadowOf(system()!!).lastForegroundNotification).contentText)
        TgChannel.stop(app)
        until { !Tunnel.tgOnly.value }
    }
}
