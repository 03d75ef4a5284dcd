// Stand-in for the backend API server (sign-in, billing and key provisioning), which is not
// rebuilt: it answers Api's calls from state kept in memory, over HTTPS on 127.0.0.1:443 with a
// certificate for the own hosts that the host side trusts. Billing answers unpaid by itself:
// only a caller's markPayment() settles a payment, and confirmTelegram() a Telegram step.
package ru.dravovex.client

import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

object Backend : Dispatcher() {
    const val PHONE = "+79990000001"
    const val PASSWORD = "pride2026"
    private const val DAY = 86_400L

    class Dev(val id: Int, val name: String, val kind: String, var expiresAt: Long?) {
        val active get() = expiresAt.let { it == null || it > now() }
    }
    class Account(val phone: String, val password: String) {
        val devices = mutableListOf<Dev>()
        var telegram = false
        var trialUsed = false
    }
    private class Step(val login: Boolean, var account: Account?, var state: String = "pending")
    private class Pay(val account: Account, val deviceId: Int?, val days: Int, var status: String = "pending")

    private val accounts = ConcurrentHashMap<String, Account>()
    private val tokens = ConcurrentHashMap<String, Account>()
    private val steps = ConcurrentHashMap<String, Step>()
    private val pays = ConcurrentHashMap<String, Pay>()
    private var nextDevice = 1
    private var version: JSONObject? = null
    private var apk = ByteArray(0)
    /** Each request's path and X-Device header, newest last. */
    val requests = mutableListOf<Pair<String, String?>>()
    private val rnd = SecureRandom()
    private var server: MockWebServer? = null

    fun now() = System.currentTimeMillis() / 1000

    /**
     * Starts the server; the app reaches it through Store.serverIps = 127.0.0.1. Robolectric may
     * load this class again in another sandbox of the same process: the port and the certificate
     * are the process's, so the newest copy takes the port over and keeps the certificate.
     */
    @Synchronized
    fun start() {
        val jvm = System.getProperties()
        if (server != null && jvm["stand-in.server"] === server) return
        (jvm["stand-in.server"] as? java.io.Closeable)?.close()
        val cert = System.getProperty("stand-in.cert")?.let { HeldCertificate.decode(it) } ?: run {
            val ca = HeldCertificate.Builder().certificateAuthority(0).commonName("stand-in CA").build()
            val trust = KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("stand-in", ca.certificate) }
            val f = File.createTempFile("stand-in", ".p12").apply { deleteOnExit() }
            f.outputStream().use { trust.store(it, "stand-in".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", f.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            HeldCertificate.Builder().signedBy(ca).commonName(Servers.MAIN_HOST)
                .addSubjectAlternativeName(Servers.MAIN_HOST).addSubjectAlternativeName(Servers.DEFAULT_HOST).build()
                .also { System.setProperty("stand-in.cert", it.certificatePem() + it.privateKeyPkcs8Pem()) }
        }
        val certs = HandshakeCertificates.Builder().heldCertificate(cert).build()
        server = MockWebServer().apply {
            useHttps(certs.sslSocketFactory(), false)
            dispatcher = this@Backend
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
        jvm["stand-in.server"] = server
    }

    /** Forgets everything but the README's account, which holds no paid days. */
    @Synchronized
    fun reset() {
        accounts.clear(); tokens.clear(); steps.clear(); pays.clear(); requests.clear()
        version = null
        nextDevice = 1
        addAccount(PHONE, PASSWORD)
    }

    @Synchronized
    fun addAccount(phone: String, password: String) = Account(phone, password).also { accounts[phone] = it }

    @Synchronized
    fun addDevice(a: Account, name: String, kind: String, expiresAt: Long?) =
        Dev(nextDevice++, name, kind, expiresAt).also { a.devices += it }

    fun account(phone: String) = accounts[phone]

    /** The Telegram bot's confirmation of a login or link step: either leaves Telegram linked. */
    fun confirmTelegram(token: String, account: Account? = accounts[PHONE]) {
        val s = steps.getValue(token)
        if (s.login) s.account = account
        s.account?.telegram = true
        s.state = "done"
    }

    fun expireTelegram(token: String) { steps.getValue(token).state = "expired" }

    /** The server forgets every session, as when they expire. */
    fun endSessions() = tokens.clear()

    /** The newest Telegram step's token and payment's id. */
    @Volatile var lastStep = ""
        private set
    @Volatile var lastPayment = ""
        private set

    /** The payment provider's answer: paid extends the device, or gives a new one. */
    @Synchronized
    fun markPayment(id: String, status: String) {
        val p = pays.getValue(id)
        p.status = status
        if (status != "paid") return
        val d = p.account.devices.firstOrNull { it.id == p.deviceId }
            ?: addDevice(p.account, "Телефон", "android", now())
        d.expiresAt = maxOf(d.expiresAt ?: now(), now()) + p.days * DAY
    }

    /** A release that /version offers, with its APK; [corrupt] serves other bytes than announced. */
    @Synchronized
    fun offerVersion(code: Int, minCode: Int, bytes: ByteArray, corrupt: Boolean = false) {
        apk = if (corrupt) bytes.copyOf().also { it[0] = (it[0] + 1).toByte() } else bytes
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        version = JSONObject().put("version_code", code).put("version_name", "1.$code")
            .put("min_version_code", minCode).put("url", "https://${Servers.MAIN_HOST}/apk/app-$code.apk")
            .put("sha256", sha).put("size", bytes.size).put("changes", "Исправления и улучшения")
    }

    override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this) {
        val path = request.path.orEmpty().substringBefore('?')
        requests += path to request.getHeader("X-Device")
        if (path.startsWith("/apk/")) return MockResponse().setBody(Buffer().write(apk))
        val body = request.body.readUtf8().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        val acc = request.getHeader("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
        val p = path.removePrefix("/api/v1/").split('/')
        try {
            when (request.method + " " + p[0]) {
                "POST register" -> register(body)
                "POST login" -> login(body)
                "POST tg" -> step(p[1] == "login", acc)
                "GET tg" -> stepState(p[2])
                "GET version" -> version?.let { ok(it) } ?: ok()
                else -> if (acc == null) error(401, "Войдите в аккаунт") else account(acc, request.method!!, p, body)
            }.let { if (it is JSONObject) respond(200, it) else it as MockResponse }
        } catch (e: Exception) { error(400, "Неверный запрос") }
    }

    private fun account(a: Account, method: String, p: List<String>, body: JSONObject): MockResponse = when ("$method ${p[0]}") {
        "POST logout" -> { tokens.values.removeAll { it == a }; ok() }
        "GET me" -> ok(me(a))
        "GET config" -> a.devices.firstOrNull { it.id == p[1].toInt() }
            ?.let { if (it.active) ok().put("config", config(it)) else error(403, "Подписка закончилась") }
            ?: error(404, "Устройство не найдено")
        "POST trial" -> if (a.trialUsed || a.devices.isNotEmpty()) error(403, "Пробный период уже использован") else {
            a.trialUsed = true
            addDevice(a, "Телефон", "android", now() + 3 * DAY)
            ok().put("pending", false)
        }
        "POST pay" -> {
            val id = UUID.randomUUID().toString()
            val days = body.getString("spec").removeSuffix("d").toInt()
            lastPayment = id
            pays[id] = Pay(a, if (body.has("device_id")) body.getInt("device_id") else null, days)
            ok().put("url", "https://pay.example/$id").put("payment_id", id)
        }
        "GET pay" -> ok().put("status", pays[p[1]]?.status ?: "error")
        else -> error(404, "Нет такого метода")
    }.let { if (it is JSONObject) respond(200, it) else it as MockResponse }

    private fun register(b: JSONObject): MockResponse {
        val phone = b.getString("phone")
        if (accounts.containsKey(phone)) return error(409, "Этот номер уже зарегистрирован")
        val a = addAccount(phone, b.getString("password"))
        return respond(200, ok().put("token", session(a)).put("recovery", key(6).replace(Regex("[^A-Za-z0-9]"), "").uppercase()))
    }

    private fun login(b: JSONObject): MockResponse {
        val a = accounts[b.getString("phone")]
        if (a == null || a.password != b.getString("password")) return error(403, "Неверный телефон или пароль")
        return respond(200, ok().put("token", session(a)))
    }

    private fun step(login: Boolean, acc: Account?): MockResponse {
        if (!login && acc == null) return error(401, "Войдите в аккаунт")
        val t = UUID.randomUUID().toString().replace("-", "")
        steps[t] = Step(login, acc)
        lastStep = t
        return respond(200, ok().put("url", "https://t.me/pride_standin_bot?start=$t").put("token", t))
    }

    private fun stepState(t: String): MockResponse {
        val s = steps[t] ?: return error(404, "Нет такой заявки")
        val j = ok().put("state", s.state)
        if (s.login && s.state == "done") j.put("token", s.account?.let { session(it) } ?: "")
        if (!s.login) j.put("merged", false)
        return respond(200, j)
    }

    private fun me(a: Account) = JSONObject().put("ok", true).put("phone", a.phone).put("telegram", a.telegram)
        .put("pending", false).put("trial_available", !a.trialUsed && a.devices.isEmpty())
        .put("trial_note", if (a.trialUsed) "Пробный период уже использован" else "")
        .put("devices", JSONArray().apply {
            a.devices.forEach {
                put(JSONObject().put("id", it.id).put("name", it.name).put("kind", it.kind).put("active", it.active)
                    .put("status", if (it.active) "active" else "expired").put("expires_at", it.expiresAt ?: JSONObject.NULL))
            }
        })
        .put("max_devices", 5)
        .put("prices", JSONArray()
            .put(price("30d", "1 месяц", 29900)).put(price("90d", "3 месяца", 79900)).put(price("365d", "1 год", 249900)))
        .put("now", now())
        .put("servers", JSONArray().put("127.0.0.1").put("127.0.0.2"))
        .put("hosts", JSONArray().put(Servers.MAIN_HOST).put(Servers.DEFAULT_HOST))
        .put("tg_sni", JSONObject().put(Servers.MAIN_HOST, "cdn.main.example").put(Servers.DEFAULT_HOST, "cdn.reserve.example"))

    private fun price(spec: String, title: String, kop: Int) = JSONObject().put("spec", spec).put("title", title).put("price", kop)

    /** An AmneziaWG client config with fresh keys and an endpoint on the main host. */
    private fun config(d: Dev) = """
        [Interface]
        PrivateKey = ${key(32)}
        Address = 10.8.0.${d.id + 1}/32
        DNS = 10.8.0.1
        MTU = 1280
        Jc = 4
        Jmin = 40
        Jmax = 70
        [Peer]
        PublicKey = ${key(32)}
        PresharedKey = ${key(32)}
        Endpoint = ${Servers.MAIN_HOST}:51820
        AllowedIPs = 0.0.0.0/0
        PersistentKeepalive = 25
    """.trimIndent()

    private fun key(n: Int) = Base64.getEncoder().encodeToString(ByteArray(n).also { rnd.nextBytes(it) })

    /** A new session token of the account. */
    fun session(phone: String): String = session(accounts.getValue(phone))

    private fun session(a: Account) = UUID.randomUUID().toString().also { tokens[it] = a }

    private fun ok(j: JSONObject = JSONObject()) = j.put("ok", true)

    private fun error(code: Int, msg: String) = respond(code, JSONObject().put("ok", false).put("error", msg))

    private fun respond(code: Int, j: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(j.toString())
}
