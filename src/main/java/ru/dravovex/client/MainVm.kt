/*
 * Holds the app's screen state as StateFlows and drives login, registration, subscription,
 * Telegram, payment and update flows against `Api` from `viewModelScope` coroutines. Results are
 * saved in `Store`. One-shot events (messages, auto-connect requests, URLs to open) go out through
 * SharedFlows with `tryEmit`. `refreshNow` is the shared path: it fetches the account, saves
 * servers and hosts, picks a device and loads its config, which may restart `Tunnel`. Each
 * background poller (`payJob`, `tgJob`) has a single slot, so starting a new one cancels the
 * previous one.
 */
package ru.dravovex.client

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow

// Адрес для проверки доступа в сеть (ожидается ответ 204).
private const val PROBE_URL = "https://www.gstatic.com/generate_204"

// Process-wide flag so auto-connect on start happens only once.
private var autoDone = false

class MainVm(app: Application) : AndroidViewModel(app) {

    val store = Store(app)
    /**
     * The token and device header are passed as lambdas, so each request reads the current
     * `store.token`. A failing `DeviceId.header` yields a null header instead of an exception.
     */
    private val api = Api(
        { store.token },
        { runCatching { DeviceId.header(app) }.getOrNull() },
    )

    /**
     * A stored token opens MAIN directly; `back()` applies the same rule.
     */
    val screen = MutableStateFlow(if (store.token != null) Screen.MAIN else Screen.LOGIN)
    val tab = MutableStateFlow(Tab.CONNECT)

    val me = MutableStateFlow<Me?>(null)
    val payment = MutableStateFlow<Payment?>(null)
    val update = MutableStateFlow<UpdateState>(UpdateState.None)
    val recoveryCode = MutableStateFlow<String?>(null)
    val proto = MutableStateFlow(store.proto)

    /**
     * These flows are seeded from `Store`, and each setter below writes both so they stay equal.
     */
    val autoConnectOn = MutableStateFlow(store.autoConnect)
    val reconnectOn = MutableStateFlow(store.reconnect)
    val autoSwitchOn = MutableStateFlow(store.autoSwitch)
    val serverMode = MutableStateFlow(store.serverMode)

    /**
     * With no replay, a message emitted while nothing collects is lost. The buffer only absorbs
     * bursts for a slow collector, and beyond it `tryEmit` drops the value.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val messages = _messages.asSharedFlow()
    private val _autoConnect = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val autoConnect = _autoConnect.asSharedFlow()
    private val _openUrl = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val openUrl = _openUrl.asSharedFlow()
    private val _openTg = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val openTg = _openTg.asSharedFlow()

    val loading = MutableStateFlow(false)
    val busy = MutableStateFlow(false)
    val tgLinking = MutableStateFlow(false)

    /**
     * Each slot holds at most one poller; `watchPayment`, `watchTg` and `watchTgLogin` cancel the
     * old job before storing a new one.
     */
    private var payJob: Job? = null
    private var tgJob: Job? = null

    init {
        Servers.load(store)
        Journal.init(app)
        if (store.token != null) {
            // Auto-connect runs only with a token, the setting on, no earlier `MainVm` in this
            // process having claimed it, and the tunnel Down.
            val connectAfter = store.autoConnect && !autoDone &&
                Tunnel.state.value is VpnState.Down
            // Set even when no connect happens, so a recreated view model never auto-connects
            // later in the same process.
            autoDone = true
            refresh(connectAfter)
        }
        // Runs with or without a token, so the login screen can also show an update.
        checkUpdate()
    }

    /**
     * Leaving the current screen abandons any Telegram confirmation in progress.
     */
    fun open(s: Screen) { if (s != screen.value) cancelTg(); screen.value = s }
    fun back() { screen.value = if (store.token != null) Screen.MAIN else Screen.LOGIN }
    fun setAutoConnect(v: Boolean) { store.autoConnect = v; autoConnectOn.value = v }
    fun setAutoSwitch(v: Boolean) { store.autoSwitch = v; autoSwitchOn.value = v }
    fun setReconnect(v: Boolean) { store.reconnect = v; reconnectOn.value = v }

    fun setServerMode(m: ServerMode) {
        // Re-selecting the current mode skips the journal entry and the tunnel restart.
        if (m == store.serverMode) return
        store.serverMode = m
        serverMode.value = m
        Journal.add("Режим сервера: ${m.title}")
        Tunnel.restartIfRunning(getApplication())
    }

    private fun say(s: String) { _messages.tryEmit(s) }

    private fun handle(e: Throwable) {
        // An unauthorized error means the server session is already gone, so only local state is
        // cleared and no remote logout is sent.
        if (e is ApiError && e.unauthorized) {
            doLogout(remote = false)
            say("Сессия закончилась — войдите заново")
        } else say(e.message ?: "Ошибка")
    }

    fun login(phone: String, password: String) {
        authCall(phone) { api.login(phone, password) }
    }

    fun register(phone: String, password: String) {
        authCall(phone) {
            val (token, recovery) = api.register(phone, password)
            // A blank recovery code leaves any earlier value in place.
            if (recovery.isNotBlank()) recoveryCode.value = recovery
            token
        }
    }

    private fun authCall(phone: String, block: suspend () -> String) {
        // Ignored while another busy action runs.
        if (busy.value) return
        viewModelScope.launch {
            busy.value = true
            try {
                val token = block()
                // The token is stored before `refresh()` so the `Api` lambda sends it with the
                // account request.
                store.token = token
                store.phone = phone
                screen.value = Screen.MAIN
                refresh()
            } catch (e: Exception) { handle(e) }
            finally { busy.value = false }
        }
    }

    fun logout() = doLogout(remote = true)

    private fun doLogout(remote: Boolean) {
        cancelTg()
        // The tunnel is stopped before `store.logout()` clears the saved config and token.
        Tunnel.disconnect(getApplication())
        if (remote) viewModelScope.launch { api.logout() }
        payJob?.cancel(); payment.value = null
        store.logout()
        me.value = null
        screen.value = Screen.LOGIN
    }

    /**
     * Only devices whose kind is not "router" count as this phone's devices.
     */
    fun phoneDevices(m: Me): List<Device> = m.devices.filter { it.kind != "router" }

    fun currentDevice(m: Me? = me.value): Device? = m?.let { mm ->
        val mine = phoneDevices(mm)
        // Priority: the stored device id, then an active "android" device, then any active device,
        // then the first device. For example, with no id match and devices [router, inactive
        // android, active ios], the router is filtered out and the active ios device is chosen.
        mine.firstOrNull { it.id == store.deviceId }
            ?: mine.firstOrNull { it.active && it.kind == "android" }
            ?: mine.firstOrNull { it.active }
            ?: mine.firstOrNull()
    }

    fun selectDevice(d: Device) {
        // The new id is stored before the config loads, so `hasConfig` reports false until
        // `loadConfig` saves a config for this device.
        if (d.id == store.deviceId) return
        store.deviceId = d.id
        viewModelScope.launch { if (loadConfig(d)) Tunnel.restartIfRunning(getApplication()) }
    }

    fun refresh(connectAfter: Boolean = false) {
        // Auto-connect is requested only when the refresh also loaded a config.
        viewModelScope.launch { if (refreshNow() && connectAfter) _autoConnect.tryEmit(Unit) }
    }

    /**
     * Returns true only when an active device's config was fetched and valid. No token, no device,
     * an inactive device (which also disconnects the tunnel) or any error gives false. `loading`
     * is always reset in `finally`.
     */
    private suspend fun refreshNow(): Boolean {
        if (store.token == null) return false
        loading.value = true
        return try {
            val m = api.me()
            me.value = m
            Servers.save(store, m.servers)
            Servers.saveHosts(store, m.hosts, m.tgSni)
            // Without any phone device, the stored device id is left unchanged.
            val d = currentDevice(m) ?: return false
            store.deviceId = d.id
            if (d.active) loadConfig(d) else {
                Tunnel.disconnect(getApplication())
                false
            }
        } catch (e: Exception) {
            handle(e)
            false
        } finally { loading.value = false }
    }

    private suspend fun loadConfig(d: Device): Boolean {
        try {
            val text = api.config(d.id)
            // Parsing happens before saving, so a config that fails to parse never replaces the
            // stored one and produces the "invalid key" message instead.
            AwgConfig.parse(text)
            val changed = text != store.config
            store.config = text
            store.configDeviceId = d.id
            // The running tunnel is restarted only when the text differs from what was stored.
            if (changed) Tunnel.restartIfRunning(getApplication())
            return true
        } catch (e: ApiError) { handle(e) }
        catch (e: Exception) { say("Сервер выдал неверный ключ: ${e.message}") }
        return false
    }

    fun hasConfig(): Boolean {
        val c = store.config
        // True when a non-blank config exists and either it belongs to the selected device or the
        // account is not loaded yet. For example, configDeviceId 5 and deviceId 7 with `me` loaded
        // gives false.
        return !c.isNullOrBlank() &&
            (store.configDeviceId == store.deviceId || me.value == null)
    }

    /**
     * An inactive current device blocks the connection. A usable stored config calls `onReady` at
     * once. Otherwise `onReady` runs only after a successful refresh.
     */
    fun prepareConnect(onReady: () -> Unit) {
        currentDevice()?.let { d ->
            if (!d.active) { say("Подписка закончилась — продлите её, чтобы подключиться"); return }
        }
        if (hasConfig()) { onReady(); return }
        viewModelScope.launch {
            if (refreshNow()) onReady()
            else if (me.value != null && currentDevice() == null)
                say("Сначала оформите подписку")
        }
    }

    fun trial() {
        if (busy.value) return
        viewModelScope.launch {
            busy.value = true
            try {
                // A true result means the request waits for an administrator. A false result means
                // the trial may already be active, so a successful refresh starts auto-connect.
                if (api.trial()) {
                    say("Заявка отправлена — администратор выдаст доступ в ближайшее время")
                    refreshNow()
                } else if (refreshNow()) {
                    say("Пробный период на 3 дня активирован 🎉")
                    _autoConnect.tryEmit(Unit)
                }
            } catch (e: Exception) { handle(e) }
            finally { busy.value = false }
        }
    }

    fun linkTelegram() {
        if (busy.value || tgLinking.value) return
        viewModelScope.launch {
            busy.value = true
            try {
                val (url, token) = api.tgLinkStart()
                _openTg.tryEmit(url)
                watchTg(token)
            } catch (e: Exception) { handle(e) }
            finally { busy.value = false }
        }
    }

    /**
     * Polls every 3 s for up to 10 minutes, waiting before the first check. Errors whose message
     * starts with "Нет связи" are retried. Unauthorized errors log out, and other errors end the
     * wait. "done" refreshes the account and picks the message from the `already` flag.
     */
    private fun watchTg(token: String) {
        tgJob?.cancel()
        tgJob = viewModelScope.launch {
            tgLinking.value = true
            try {
                val deadline = System.currentTimeMillis() + 10 * 60 * 1000L
                while (System.currentTimeMillis() < deadline) {
                    delay(3_000)
                    val (status, already) = try {
                        api.tgLinkCheck(token)
                    } catch (e: ApiError) {
                        if (e.unauthorized) { handle(e); break }
                        if (e.message?.startsWith("Нет связи") == true) continue
                        say(e.message ?: "Не удалось привязать Telegram"); break
                    }
                    if (status == "done") {
                        refreshNow()
                        say(if (already) "Telegram привязан — подписка из бота теперь здесь ✅"
                            else "Telegram привязан ✅")
                        break
                    }
                    if (status == "expired") {
                        say("Время на подтверждение вышло — попробуйте ещё раз"); break
                    }
                }
            } finally { tgLinking.value = false; TgChannel.stop(getApplication()) }
        }
    }

    fun tgLogin() {
        if (busy.value || tgLinking.value) return
        viewModelScope.launch {
            busy.value = true
            try {
                val (url, token) = api.tgLoginStart()
                _openTg.tryEmit(url)
                watchTgLogin(token)
            } catch (e: Exception) { handle(e) }
            finally { busy.value = false }
        }
    }

    /**
     * Like `watchTg` but polls every 2.5 s and treats any non-network `ApiError` as final. A
     * "done" status without a JWT counts as a failure.
     */
    private fun watchTgLogin(token: String) {
        tgJob?.cancel()
        tgJob = viewModelScope.launch {
            tgLinking.value = true
            try {
                val deadline = System.currentTimeMillis() + 10 * 60 * 1000L
                while (System.currentTimeMillis() < deadline) {
                    delay(2_500)
                    val (status, jwt) = try {
                        api.tgLoginCheck(token)
                    } catch (e: ApiError) {
                        if (e.message?.startsWith("Нет связи") == true) continue
                        say(e.message ?: "Не удалось войти через Telegram"); return@launch
                    }
                    when {
                        status == "done" && jwt.isNotEmpty() -> {
                            store.token = jwt
                            // A Telegram login has no phone number, so a blank one is stored.
                            store.phone = ""
                            screen.value = Screen.MAIN
                            refresh()
                            say("Вход через Telegram выполнен ✅")
                            return@launch
                        }
                        status == "done" -> { say("Не удалось войти через Telegram — попробуйте ещё раз"); return@launch }
                        status == "expired" -> { say("Время на подтверждение вышло — попробуйте ещё раз"); return@launch }
                    }
                }
                // Reached only when the deadline passes; every other exit returns from the
                // coroutine first.
                say("Время на подтверждение вышло — попробуйте ещё раз")
            } finally { tgLinking.value = false; TgChannel.stop(getApplication()) }
        }
    }

    /**
     * Also works when nothing runs: a null job is skipped, and the channel is stopped anyway.
     */
    fun cancelTg() {
        tgJob?.cancel()
        tgJob = null
        if (tgLinking.value) tgLinking.value = false
        TgChannel.stop(getApplication())
    }

    fun tgNotInstalled() = say("Установите Telegram и повторите — вход подтверждается в боте Acme Link")

    fun tgNoChannel() = say("Без разрешения VPN Telegram может не открыться — подтвердите вход, если он доступен")

    override fun onCleared() {
        // Coroutines in `viewModelScope` are cancelled by the base class, but the Telegram channel
        // must be stopped here.
        TgChannel.stop(getApplication())
        super.onCleared()
    }

    fun pay(spec: String) {
        if (busy.value) return
        // Read before launching, so the payment is tied to the device current at tap time; it may
        // be null.
        val deviceId = currentDevice()?.id
        viewModelScope.launch {
            busy.value = true
            try {
                val (url, paymentId) = api.pay(deviceId, spec)
                // The start time feeds the 30-minute limit in `watchPayment`.
                payment.value = Payment(paymentId, url, System.currentTimeMillis())
                _openUrl.tryEmit(url)
                watchPayment()
            } catch (e: Exception) { handle(e) }
            finally { busy.value = false }
        }
    }

    fun reopenPayment() { payment.value?.let { _openUrl.tryEmit(it.url) } }

    fun cancelPayment() { payJob?.cancel(); payment.value = null }

    /**
     * Polling resumes after returning from the payment page if a payment is still pending.
     */
    fun onResume() { if (payment.value != null) watchPayment() }

    private fun watchPayment() {
        payJob?.cancel()
        payJob = viewModelScope.launch {
            // The loop ends when the payment is cleared elsewhere, is older than 30 minutes, or
            // reaches a final status. Non-auth `ApiError`s count as "pending".
            while (true) {
                val p = payment.value ?: return@launch
                if (System.currentTimeMillis() - p.startedAt > 30 * 60 * 1000L) { payment.value = null; return@launch }
                val status = try { api.payStatus(p.id) } catch (e: ApiError) {
                    if (e.unauthorized) { handle(e); return@launch }
                    "pending"
                }
                when (status) {
                    "paid" -> {
                        payment.value = null
                        say("Оплата получена ✅ Подключаем…")
                        // Up to five refresh attempts, 2 s apart. For example, a config ready on
                        // the third try triggers auto-connect after about 4 s. If all five fail,
                        // polling stops without a message.
                        repeat(5) {
                            if (refreshNow()) { _autoConnect.tryEmit(Unit); return@launch }
                            delay(2_000)
                        }
                        return@launch
                    }
                    "expired", "canceled" -> { payment.value = null; say("Оплата отменена"); return@launch }
                    "error" -> { payment.value = null; say("Оплата прошла, но ключ не выдан — напишите администратору"); return@launch }
                    else -> delay(3_000)
                }
            }
        }
    }

    fun checkUpdate(manual: Boolean = false) {
        viewModelScope.launch {
            val v = api.version()
            // A failed version check is reported only for a manual check.
            if (v == null) { if (manual) say("Не удалось проверить обновления"); return@launch }
            // The installed code is BuildConfig.VERSION_CODE (19). For example, code 20 with minCode
            // 20 gives a forced update, while code 20 with minCode 19 does not.
            if (v.code > BuildConfig.VERSION_CODE) {
                update.value = UpdateState.Available(v, BuildConfig.VERSION_CODE < v.minCode)
                // A manual check switches to the tab that shows the update.
                if (manual) tab.value = Tab.CONNECT
            } else if (manual) say("Установлена последняя версия")
        }
    }

    fun startUpdate(canInstall: Boolean, askPermission: () -> Unit) {
        val u = update.value as? UpdateState.Available ?: return
        // Without install permission, only the permission request runs; download waits for another
        // call.
        if (!canInstall) { askPermission(); return }
        viewModelScope.launch {
            update.value = UpdateState.Downloading(u.v, u.forced, 0f)
            try {
                val apk = Updater.download(getApplication(), u.v) { p ->
                    update.value = UpdateState.Downloading(u.v, u.forced, p)
                }
                Updater.install(getApplication(), apk)
            } catch (e: Exception) {
                say(e.message ?: "Не удалось обновить")
            }
            // Reached after the install call or a failure, leaving the update offered again with
            // its forced flag intact.
            update.value = UpdateState.Available(u.v, u.forced)
        }
    }

    fun dismissUpdate() {
        val u = update.value
        // A forced update cannot be dismissed, and nothing changes while a download is shown.
        if (u is UpdateState.Available && !u.forced) update.value = UpdateState.None
    }
}
