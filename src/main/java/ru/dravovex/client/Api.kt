/*
 * Wraps the backend's JSON API as suspend functions that each send one request and turn the reply
 * into strings, pairs or data objects. Every public method goes through call, which runs on the IO
 * dispatcher and tries each entry of Servers.hosts in turn, stopping at the first host that
 * answers without an IOException. callHost builds one request with the bearer token and device
 * headers, and turns a reply that is not JSON or lacks "ok": true into an ApiError. Only an
 * IOException makes call move on to the next host.
 */
package ru.dravovex.client

import java.io.IOException
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Backend client with failover across the Servers hosts. Bearer-token auth. */
class Api(
    private val token: () -> String?,
    private val device: () -> String? = { null },
) {
    // Returns the JSON from the first host that completes without an IOException. For example,
    // with hosts [a, b], if a times out and b answers, b is promoted and its reply is returned.
    private suspend fun call(method: String, path: String, body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            // Set before the loop so that an empty Servers.hosts still ends in a meaningful error
            // rather than nothing to throw.
            var last: Throwable = ApiError("Нет связи с сервером. Проверьте интернет.")
            for (host in Servers.hosts) {
                try {
                    val json = callHost(host, method, path, body)
                    // Promotion happens only after a successful reply, never after a failed
                    // attempt.
                    Servers.promote(host)
                    return@withContext json
                } catch (e: IOException) {
                    last = ApiError("Нет связи с сервером. Проверьте интернет.")
                }
            }
            throw last
        }

    // Makes a single attempt against one host.
    private fun callHost(host: String, method: String, path: String, body: JSONObject?): JSONObject {
        val b = Request.Builder()
            .url("https://$host$path")
            .header("Accept", "application/json")
            .header("User-Agent", "DravoVex-Android/${BuildConfig.VERSION_NAME}")
        // The providers are read on every request, so a changed or cleared token applies to the
        // next call, and a null value leaves the header out.
        token()?.let { b.header("Authorization", "Bearer $it") }
        device()?.let { b.header("X-Device", it) }
        if (body != null) b.method(method, body.toString().toRequestBody(JSON))
        else b.method(method, null)
        Servers.http.newCall(b.build()).execute().use { r ->
            val code = r.code
            // A missing body becomes an empty string, which fails JSON parsing just like an HTML
            // error page. For example, a 502 page gives "код 502".
            val text = r.body?.string().orEmpty()
            val j = try { JSONObject(text) } catch (e: Exception) {
                throw ApiError("Сервер временно недоступен (код $code)")
            }
            // Success depends only on the "ok" field, not on the HTTP status. The second argument
            // is true only for 401, which marks the failure as an auth problem.
            if (!j.optBoolean("ok")) {
                throw ApiError(j.optString("error", "Ошибка"), code == 401)
            }
            return j
        }
    }

    suspend fun login(phone: String, password: String): String =
        call("POST", "/api/v1/login", JSONObject().put("phone", phone).put("password", password))
            .getString("token")

    /** Returns (token, recoveryCode). */
    suspend fun register(phone: String, password: String): Pair<String, String> =
        call("POST", "/api/v1/register", JSONObject().put("phone", phone).put("password", password))
            .let { it.getString("token") to it.optString("recovery") }

    suspend fun logout() {
        // Any failure is swallowed, so logout never throws.
        runCatching { call("POST", "/api/v1/logout", JSONObject()) }
    }

    // "devices" and "prices" are required, and a missing array throws. The other fields fall back
    // to defaults: five devices at most, and the device clock in seconds for "now".
    suspend fun me(): Me {
        val j = call("GET", "/api/v1/me")
        val devs = j.getJSONArray("devices")
        val pr = j.getJSONArray("prices")
        return Me(
            phone = if (j.isNull("phone")) "" else j.optString("phone"),
            telegram = j.optBoolean("telegram"),
            pending = j.optBoolean("pending"),
            trialAvailable = j.optBoolean("trial_available"),
            trialNote = j.optString("trial_note"),
            devices = (0 until devs.length()).map { i ->
                devs.getJSONObject(i).let {
                    // A JSON null expiry stays null instead of becoming 0.
                    val exp = if (it.isNull("expires_at")) null else it.optLong("expires_at")
                    Device(it.getInt("id"), it.getString("name"), it.optString("kind"),
                           it.getBoolean("active"), it.optString("status"), exp)
                }
            },
            maxDevices = j.optInt("max_devices", 5),
            prices = (0 until pr.length()).map { i ->
                pr.getJSONObject(i).let { Price(it.getString("spec"), it.getString("title"), it.getInt("price")) }
            },
            now = j.optLong("now", System.currentTimeMillis() / 1000),
            servers = j.optJSONArray("servers")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList(),
            hosts = j.optJSONArray("hosts")?.let { a -> (0 until a.length()).map { a.getString(it) } } ?: emptyList(),
            tgSni = j.optJSONObject("tg_sni")?.let { o ->
                val keys = o.keys()
                // Copies every key of the tg_sni object into the map as a string value.
                buildMap { while (keys.hasNext()) { val k = keys.next(); put(k, o.getString(k)) } }
            } ?: emptyMap(),
        )
    }

    suspend fun config(deviceId: Int): String =
        call("GET", "/api/v1/config/$deviceId").getString("config")

    // Returns false when the reply has no "pending" field.
    suspend fun trial(): Boolean =
        call("POST", "/api/v1/trial", JSONObject()).optBoolean("pending")

    /** Returns (url, linkToken). */
    suspend fun tgLinkStart(): Pair<String, String> =
        call("POST", "/api/v1/tg/link", JSONObject()).let { it.getString("url") to it.getString("token") }

    /** Returns (url, token) for telegram register/login. */
    suspend fun tgLoginStart(): Pair<String, String> =
        call("POST", "/api/v1/tg/login", JSONObject()).let { it.getString("url") to it.getString("token") }

    /** (state, sessionToken). */
    suspend fun tgLoginCheck(token: String): Pair<String, String> =
        call("GET", "/api/v1/tg/login/$token").let { it.optString("state") to it.optString("token") }

    /** (state, merged). */
    suspend fun tgLinkCheck(token: String): Pair<String, Boolean> =
        call("GET", "/api/v1/tg/link/$token").let { it.optString("state") to it.optBoolean("merged") }

    suspend fun pay(deviceId: Int?, spec: String): Pair<String, String> {
        val body = JSONObject().put("spec", spec)
        // "device_id" is sent only when a device is given.
        if (deviceId != null) body.put("device_id", deviceId)
        return call("POST", "/api/v1/pay", body).let { it.getString("url") to it.getString("payment_id") }
    }

    suspend fun payStatus(paymentId: String): String =
        call("GET", "/api/v1/pay/$paymentId").optString("status")

    /** Latest app release; null when the server reports none or the request fails.
     *  A download URL on one of the known hosts is rewritten to the current host. */
    suspend fun version(): AppVersion? = runCatching {
        val j = call("GET", "/api/v1/version")
        // A reply without "version_code" yields null, and the surrounding runCatching turns any
        // thrown error into null as well.
        if (!j.has("version_code")) null else AppVersion(
            code = j.getInt("version_code"),
            name = j.optString("version_name"),
            minCode = j.optInt("min_version_code", 0),
            url = sameHost(j.getString("url")),
            sha256 = j.optString("sha256"),
            size = j.optLong("size"),
            changes = j.optString("changes"),
        )
    }.getOrNull()

    private fun sameHost(url: String): String = runCatching {
        val u = URI(url)
        if (u.host in Servers.hosts) url.replaceFirst("//${u.host}", "//${Servers.HOST}") else url
    }.getOrDefault(url)

    companion object {
        // The media type attached to every JSON request body.
        private val JSON = "application/json; charset=utf-8".toMediaType()
        /** Base URL of the current host. */
        val BASE: String
            get() = "https://${Servers.HOST}"
    }
}
