package ru.dravovex.client

import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.UnknownHostException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val key = "AQIDBAUGBwgJCgsMDQ4PEBESExQVFhcYGRobHB0eHyA=" // bytes 1..32

    @Test
    fun candidatesFollowTheServerMode() {
        Servers.ips = listOf("127.0.0.1", "127.0.0.2", "127.0.0.3")
        fun c(m: ServerMode) = Servers.candidates(Servers.MAIN_HOST, m).map { it.hostAddress }
        assertEquals(listOf("127.0.0.1", "127.0.0.2", "127.0.0.3"), c(ServerMode.AUTO))
        assertEquals(listOf("127.0.0.1"), c(ServerMode.MAIN))
        assertEquals(listOf("127.0.0.2", "127.0.0.3"), c(ServerMode.RESERVE))
        assertTrue(Servers.isReserve("127.0.0.3") && !Servers.isReserve("127.0.0.1"))
        Servers.ips = listOf("127.0.0.1")
        assertEquals(listOf("127.0.0.1"), c(ServerMode.RESERVE))
        assertThrows(UnknownHostException::class.java) { Servers.candidates("unknown.invalid") }
    }

    @Test
    fun awgConfigParsesAndSerialisesToUapi() {
        val cfg = AwgConfig.parse("""
            [Interface]
            PrivateKey = $key
            Address = 10.8.0.2/32, fd00::2/128
            DNS = 10.8.0.1
            Jc = 4
            [Peer]
            # без ключа: пропускается
            Endpoint = skip.example:1
            [Peer]
            PublicKey = $key
            Endpoint = main.example:51820
            AllowedIPs = 0.0.0.0/0
        """.trimIndent())
        assertEquals(listOf("10.8.0.2/32", "fd00:0:0:0:0:0:0:2/128"), cfg.getAddresses().map { it.toString() })
        assertEquals(1280, cfg.getMtu())
        assertEquals("skip.example", cfg.getEndpointHost())
        val hex = (1..32).joinToString("") { "%02x".format(it) }
        assertEquals(
            "private_key=$hex\njc=4\nreplace_peers=true\npublic_key=$hex\nendpoint=127.0.0.1:51820\n" +
                "persistent_keepalive_interval=25\nreplace_allowed_ips=true\nallowed_ip=0.0.0.0/0\n",
            cfg.toUapi { InetAddress.getByName("127.0.0.1") },
        )
        assertTrue(cfg.toUapi { InetAddress.getByName("::1") }.contains("endpoint=[0:0:0:0:0:0:0:1]:51820"))
        assertThrows(IllegalArgumentException::class.java) { AwgConfig.parse("[Peer]\nPublicKey = $key") }
        assertThrows(IllegalArgumentException::class.java) { AwgConfig.parse("[Interface]\nPrivateKey = $key") }
        assertThrows(IllegalArgumentException::class.java) {
            AwgConfig.parse("[Interface]\nPrivateKey = AAAA\n[Peer]\nPublicKey = $key").toUapi { InetAddress.getLoopbackAddress() }
        }
    }

    @Test
    fun stuckWhenTheHandshakeIsMissingOrOld() {
        val now = 10_000L
        assertTrue(DravoVexService.isStuck(0, now))
        assertFalse(DravoVexService.isStuck(now - DravoVexService.STUCK_AFTER, now))
        assertTrue(DravoVexService.isStuck(now - DravoVexService.STUCK_AFTER - 1, now))
    }

    @Test
    fun pricesAndFormatting() {
        assertEquals(26633, Price("90d", "3 месяца", 79900).perMonth)
        assertEquals(0, Price("lifetime", "Навсегда", 99900).perMonth)
        assertEquals("299", 29900.toKopTxt())
        assertEquals("266,33", 26633.toKopTxt())
        assertEquals(listOf("день", "дня", "дней", "дней", "день"), listOf(1L, 22L, 11L, 5L, 101L).map(::dayWord))
        val d = Device(1, "p", "android", true, "", 86_401)
        assertEquals(2L, daysLeft(d, 0))
        assertEquals(0L, daysLeft(d, 200_000))
        assertNull(daysLeft(d.copy(expiresAt = null), 0))
        assertEquals("1.2 Мбит/с", rate(150_000))
        assertEquals("0 Кбит/с", rate(100))
        assertEquals("1.0" to "МБ", bytes(1_048_576))
        assertEquals("+7 999 ***-**-01", maskPhone("+7 (999) 000-00-01"))
        assertEquals("123", maskPhone("123"))
        assertEquals(60L, periodFor(45))
        assertEquals(400L, periodFor(400))
        assertEquals(ok, latencyColor(50))
        assertEquals(bad, latencyColor(500))
    }

    @Test
    fun splitSwitchRemembersTheLastMode() {
        val store = Store(ApplicationProvider.getApplicationContext())
        store.splitMode = SplitMode.ONLY
        setSplitEnabled(store, ApplicationProvider.getApplicationContext(), false)
        assertEquals(SplitMode.ALL, store.splitMode)
        assertEquals("Все приложения", tunnelLabel(store))
        setSplitEnabled(store, ApplicationProvider.getApplicationContext(), true)
        assertEquals(SplitMode.ONLY, store.splitMode)
        store.onlyApps = setOf("a", "b")
        assertEquals("Только 2 приложения", tunnelLabel(store))
    }

    @Test
    fun deviceChoicePrefersTheStoredOneThenAnActivePhone() {
        val vm = MainVm(ApplicationProvider.getApplicationContext())
        fun dev(id: Int, kind: String, active: Boolean) = Device(id, "d$id", kind, active, "", null)
        val me = Me("", false, false, false, devices = listOf(
            dev(1, "router", true), dev(2, "ios", false), dev(3, "ios", true), dev(4, "android", true),
        ), maxDevices = 5, prices = emptyList(), now = 0)
        assertEquals(4, vm.currentDevice(me)!!.id)
        vm.store.deviceId = 2
        assertEquals(2, vm.currentDevice(me)!!.id)
        vm.store.deviceId = 1
        assertEquals(4, vm.currentDevice(me)!!.id)
        assertEquals(3, vm.currentDevice(me.copy(devices = me.devices.take(3)))!!.id)
        assertNull(vm.currentDevice(me.copy(devices = me.devices.take(1))))
    }
}
