package ru.dravovex.client

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VpnTest : Host() {
    private fun power() = ui.onAllNodes(hasClickAction())[1].performClick() // after the top bar's refresh

    @Test
    fun powerButtonConnectsAndDisconnects() {
        consent()
        launch()
        see("Подписка до ", substring = true)
        power()
        until { Tunnel.state.value is VpnState.Up }
        val up = Tunnel.state.value as VpnState.Up
        assertEquals("127.0.0.1", up.server)
        see("Защищено")
        until { Tunnel.latency.value != null }
        assertTrue(store.wantConnected)
        power()
        until { Tunnel.state.value == VpnState.Down }
    }
}
