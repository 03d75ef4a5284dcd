package ru.dravovex.client

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppTest : Host() {
    private fun clip() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
    private fun tab(t: Tab) = click(t.title)
    private fun mePolls() = Backend.requests.count { it.first == "/api/v1/me" }

    @Test
    fun startWithoutSessionShowsLogin() {
        launch(signedIn = false)
        see("Вход в аккаунт")
        assertFalse(shown(Tab.CONNECT.title))
    }

    @Test
    fun registerChecksPasswordsThenShowsRecoveryCode() {
        launch(signedIn = false)
        click("Нет аккаунта? Зарегистрироваться")
        type("Телефон", "+79995550011")
        type("Пароль", "secret1")
        type("Повторите пароль", "secret2")
        click("Зарегистрироваться")
        see("Пароли не совпадают")
        type("Повторите пароль", "secret1")
        click("Зарегистрироваться")
        see("Код восстановления")
        val code = vm().recoveryCode.value!!
        click("Копировать")
        assertEquals(code, clip())
        click("Я сохранил")
        until { !shown("Код восстановления") }
        see("Подписки пока нет")
        assertEquals("secret1", Backend.account("+79995550011")!!.password)
    }

    @Test
    fun loginRefusesEmptyFieldAndWrongPassword() {
        launch(signedIn = false)
        click("Войти")
        see("Введите телефон и пароль")
        type("Телефон", Backend.PHONE)
        type("Пароль", "wrong")
        click("Войти")
        see("Неверный телефон или пароль")
        assertNull(store.token)
        type("Пароль", Backend.PASSWORD)
        click("Войти")
        see("Подписка до ", substring = true)
        assertEquals(Backend.PHONE, store.phone)
    }

    @Test
    fun telegramLoginNeedsTelegramOpensBotAndCanBeCancelled() {
        launch(signedIn = false)
        click("Войти через Telegram")
        see("Установите Telegram", substring = true)
        click("Отменить")
        install("org.telegram.messenger")
        click("Войти через Telegram")
        see("Ждём подтверждения в Telegram…")
        until { opened()?.data?.scheme == "tg" || false }
        click("Отменить")
        see("Войти через Telegram")
        click("Войти через Telegram")
        see("Ждём подтверждения в Telegram…")
        Backend.expireTelegram(Backend.lastStep)
        see("Время на подтверждение вышло — попробуйте ещё раз")
        see("Войти через Telegram")
        click("Войти через Telegram")
        see("Ждём подтверждения в Telegram…")
        Backend.confirmTelegram(Backend.lastStep)
        see("Вход через Telegram выполнен ✅")
        until { vm().screen.value == Screen.MAIN }
        assertEquals("", store.phone)
        tab(Tab.SETTINGS) // while the message shows
        see("привязан ✓")
    }

    @Test
    fun subscriptionShowsOnConnectAndPlanTabs() {
        Backend.account(Backend.PHONE)!!.devices[0].expiresAt = Backend.now() + 2 * 86_400
        launch()
        see("Скоро кончится подписка")
        see("Осталось 2 дня")
        tab(Tab.PLAN)
        see("ЗАКАНЧИВАЕТСЯ")
        see("2 дня")
        see("1 из 5")
        see("≈ 266,33 ₽/мес · экономия 10%")
        see("Pixel 8")
    }

    @Test
    fun trialGivesThreeDaysAndConnects() {
        Backend.addAccount("+79995550022", "pw")
        consent()
        launch(phone = "+79995550022")
        tab(Tab.PLAN)
        click("Попробовать 3 дня бесплатно")
        see("Пробный период на 3 дня активирован 🎉")
        until { Tunnel.state.value is VpnState.Up }
        assertEquals(3L, daysLeft(vm().currentDevice()!!, Backend.now()))
    }

    @Test
    fun paymentWaitsUntilPaidThenRenewsAndConnects() {
        consent()
        launch()
        tab(Tab.PLAN)
        click("3 месяца")
        until { opened()?.data?.host == "pay.example" }
        see("Ожидаем оплату…")
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        see("Ожидаем оплату…")
        Backend.markPayment(Backend.lastPayment, "paid")
        see("Оплата получена ✅ Подключаем…")
        until { Tunnel.state.value is VpnState.Up }
        assertEquals(120L, daysLeft(vm().currentDevice()!!, Backend.now()))
    }

    @Test
    fun paymentEndsOnCancelExpiryOrError() {
        launch()
        tab(Tab.PLAN)
        for ((status, msg) in listOf("canceled" to "Оплата отменена", "expired" to "Оплата отменена",
            "error" to "Оплата прошла, но ключ не выдан — напишите администратору")) {
            click("1 месяц")
            see("Ожидаем оплату…")
            Backend.markPayment(Backend.lastPayment, status)
            see(msg)
            until { !shown("Ожидаем оплату…") }
        }
        click("1 месяц")
        see("Ожидаем оплату…")
        opened()
        click("Открыть оплату")
        until { opened()?.data?.host == "pay.example" }
        click("Отмена")
        until { vm().payment.value == null && !shown("Ожидаем оплату…") }
    }

    @Test
    fun linkTelegramWaitsAndCancels() {
        install("org.telegram.messenger")
        launch()
        tab(Tab.SETTINGS)
        click("Telegram")
        see("ждём подтверждения…")
        until { opened()?.data?.getQueryParameter("domain") == "pride_standin_bot" }
        vm().cancelTg()
        see("привязать")
        click("Telegram")
        see("ждём подтверждения…")
        Backend.confirmTelegram(Backend.lastStep)
        see("Telegram привязан ✅")
        see("привязан ✓")
    }

    @Test
    fun deviceChoiceSwitchesTheKey() {
        val acc = Backend.account(Backend.PHONE)!!
        val other = Backend.addDevice(acc, "Galaxy", "android", Backend.now() + 90 * 86_400)
        Backend.addDevice(acc, "Keenetic", "router", null)
        launch()
        tab(Tab.PLAN)
        see("Galaxy")
        assertFalse(shown("Keenetic"))
        until { vm().hasConfig() }
        val before = store.config
        see("30 дней")
        click("Galaxy")
        until { store.configDeviceId == other.id }
        assertEquals(other.id, store.deviceId)
        assertTrue(store.config != before)
        assertTrue(ui.onAllNodes(hasText("Galaxy") and hasText("текущее")).fetchSemanticsNodes().isNotEmpty())
        assertTrue(shown("90 дней"))
    }

    @Test
    fun splitTunnellingScreenEditsAndSavesTheLists() {
        install("ru.ozon.app.android")
        install("com.example.notes")
        install("com.example.hidden", system = true)
        launch()
        tab(Tab.SETTINGS)
        ui.onAllNodes(isToggleable())[0].performClick()
        assertEquals(SplitMode.EXCLUDE, vm().store.splitMode)
        click("Раздельное туннелирование")
        see("Что идёт через VPN")
        see("com.example.notes")
        click("Российские сервисы — напрямую")
        assertFalse(shown("com.example.hidden"))
        ui.onAllNodes(isToggleable())[0].performClick() // «Показать системные»
        see("com.example.hidden")
        type("Поиск", "notes")
        until { !shown("ru.ozon.app.android") }
        click("com.example.notes")
        assertEquals(setOf("ru.ozon.app.android", "com.example.notes"), store.excludedApps)
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        until { vm().screen.value == Screen.MAIN }
        see("Кроме 2 приложений")
        ui.onAllNodes(isToggleable())[0].performClick()
        assertEquals(SplitMode.ALL, vm().store.splitMode)
        ui.onAllNodes(isToggleable())[0].performClick()
        assertEquals(SplitMode.EXCLUDE, vm().store.splitMode)
        tab(Tab.CONNECT)
        click("Туннель")
        see("Что идёт через VPN")
    }

    @Test
    fun journalShowsCopiesClearsAndOutlivesTheProcess() {
        launch()
        vm().setServerMode(ServerMode.MAIN)
        tab(Tab.SETTINGS)
        click("Журнал подключения")
        see("Режим сервера: Только основной", substring = true)
        click("Копировать")
        assertTrue(clip().contains("Режим сервера: Только основной"))
        // A new process: the journal comes back from the files dir.
        Journal::class.java.getDeclaredField("file").apply { isAccessible = true }.set(null, null)
        @Suppress("UNCHECKED_CAST")
        (Journal.lines as kotlinx.coroutines.flow.MutableStateFlow<List<String>>).value = emptyList()
        Journal.init(app)
        assertTrue(Journal.lines.value.last().matches(Regex("\\d\\d:\\d\\d:\\d\\d .*Только основной")))
        click("Очистить")
        see("Пока пусто")
    }

    @Test
    fun accountPageOpensInTheBrowser() {
        launch()
        tab(Tab.SETTINGS)
        click("Личный кабинет на сайте")
        until { opened()?.let { it.action == Intent.ACTION_VIEW && it.dataString == "https://main.example/account" } == true }
    }

    @Test
    fun logoutAsksFirstThenClearsTheSession() {
        launch()
        tab(Tab.SETTINGS)
        click("Выйти")
        see("Выйти из аккаунта?")
        ui.onAllNodes(hasText("Выйти") and hasClickAction()).onLast().performClick()
        see("Вход в аккаунт")
        assertNull(store.token)
        until { Backend.requests.any { it.first == "/api/v1/logout" } }
    }

    @Test
    fun refreshByHandAndEveryTenMinutes() {
        launch()
        see("Подписка до ", substring = true)
        val n = mePolls()
        ui.onAllNodes(hasClickAction())[0].performClick()
        until { mePolls() == n + 1 }
        ui.mainClock.advanceTimeBy(600_000)
        until { mePolls() == n + 2 }
    }

    @Test
    fun hostFailoverPromotesTheAnsweringHostAndKeepsWhatMeSends() {
        store.serverHosts = listOf("dead.example", "main.example")
        launch()
        see("Подписка до ", substring = true)
        assertEquals("main.example", Servers.HOST)
        assertEquals(listOf("127.0.0.1", "127.0.0.2"), Store(app).serverIps)
        assertEquals(listOf("main.example", "reserve.example"), Store(app).serverHosts)
        assertEquals("cdn.main.example", Store(app).tgSni["main.example"])
        assertTrue(Backend.requests.all { it.second!!.endsWith("robolectric") })
    }

    @Test
    fun unauthorizedAnswerEndsTheSession() {
        launch()
        see("Подписка до ", substring = true)
        Backend.endSessions()
        ui.onAllNodes(hasClickAction())[0].performClick()
        see("Сессия закончилась — войдите заново")
        see("Вход в аккаунт")
        assertNull(store.token)
    }
}
