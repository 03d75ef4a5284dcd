/*
 * Stores client settings in two SharedPreferences files: an encrypted file named "secure" that
 * holds only the token and config, and a plain file named "settings" that holds everything else.
 * Almost every property reads its file on each get and writes with apply() on set, so nothing is
 * cached. The exceptions are splitMode, which is served from Compose state, and deviceId, whose
 * reads also touch Compose state. Lists and maps are flattened into comma-joined strings. Enums
 * are stored by name and fall back to a default when the stored name does not match.
 */
package ru.dravovex.client

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Each instance opens the same two files through the application context, so separate Store
 * objects see the same stored values; only the splitMode Compose state is per instance, loaded
 * once here from the plain file.
 */
class Store(ctx: Context) {
    private val app = ctx.applicationContext
    private val plain = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
    // Если зашифрованное хранилище не открывается, стираем его и создаём заново.
    private val secure: SharedPreferences = try {
        open(app)
    } catch (e: Exception) {
        // If the first open throws, the encrypted file is deleted and opened again, so token and
        // config then read as null; an exception from the second open is not caught and leaves the
        // constructor.
        app.deleteSharedPreferences("secure")
        open(app)
    }

    var token: String?
        get() = secure.getString("token", null)
        set(v) = secure.edit().putString("token", v).apply()

    var config: String?
        get() = secure.getString("config", null)
        set(v) = secure.edit().putString("config", v).apply()

    /**
     * Reads -1 when nothing has been stored; logout removes this key, so it reads -1 again
     * afterwards.
     */
    var configDeviceId: Int
        get() = plain.getInt("config_device", -1)
        set(v) = plain.edit().putInt("config_device", v).apply()

    var proto: Proto
        get() = runCatching { Proto.valueOf(plain.getString("proto", "AWG")!!) }
            .getOrDefault(Proto.AWG)
        set(v) = plain.edit().putString("proto", v.name).apply()

    var phone: String
        get() = plain.getString("phone", "") ?: ""
        set(v) = plain.edit().putString("phone", v).apply()

    // Смену устройства отмечаем ещё и в Compose-state, чтобы экраны, читающие deviceId, сразу
    // её видели; само значение берём из настроек, общих для всех Store.
    private val deviceState = mutableIntStateOf(-1)
    var deviceId: Int
        get() { deviceState.intValue; return plain.getInt("device", -1) }
        set(v) { deviceState.intValue = v; plain.edit().putInt("device", v).apply() }

    var wantConnected: Boolean
        get() = plain.getBoolean("want_connected", false)
        set(v) = plain.edit().putBoolean("want_connected", v).apply()

    var autoConnect: Boolean
        get() = plain.getBoolean("auto_connect", false)
        set(v) = plain.edit().putBoolean("auto_connect", v).apply()

    var reconnect: Boolean
        get() = plain.getBoolean("reconnect", true)
        set(v) = plain.edit().putBoolean("reconnect", v).apply()

    var autoSwitch: Boolean
        get() = plain.getBoolean("auto_switch", true)
        set(v) = plain.edit().putBoolean("auto_switch", v).apply()

    var serverMode: ServerMode
        get() = runCatching { ServerMode.valueOf(plain.getString("server_mode", "AUTO")!!) }
            .getOrDefault(ServerMode.AUTO)
        set(v) = plain.edit().putString("server_mode", v.name).apply()

    var serverHosts: List<String>
        get() = plain.getString("server_hosts", "")!!.split(',').filter { it.isNotBlank() }
        set(v) = plain.edit().putString("server_hosts", v.joinToString(",")).apply()

    // Хранится строкой вида "ключ=значение,ключ=значение".
    var tgSni: Map<String, String>
        get() = plain.getString("tg_sni", "")!!.split(',')
            .map { it.split("=", limit = 2) }
            .filter { it.size == 2 }
            .associate { it[0] to it[1] }
        set(v) = plain.edit().putString("tg_sni", v.entries.joinToString(",") { "${it.key}=${it.value}" }).apply()

    var serverIps: List<String>
        get() = plain.getString("server_ips", "")!!.split(',').filter { it.isNotBlank() }
        set(v) = plain.edit().putString("server_ips", v.joinToString(",")).apply()

    var tileOffered: Boolean
        get() = plain.getBoolean("tile_offered", false)
        set(v) = plain.edit().putBoolean("tile_offered", v).apply()

    // Режим держим ещё и в Compose-state, чтобы UI видел его изменения.
    private val splitState: MutableState<SplitMode> = mutableStateOf(
        runCatching { SplitMode.valueOf(plain.getString("split_mode", "ALL")!!) }.getOrDefault(SplitMode.ALL)
    )
    /**
     * The getter returns the state value, not the file, so another Store's later write is not seen
     * here; the setter updates state first, then persists the name.
     */
    var splitMode: SplitMode
        get() = splitState.value
        set(v) {
            splitState.value = v
            plain.edit().putString("split_mode", v.name).apply()
        }

    var splitLast: SplitMode
        get() = runCatching { SplitMode.valueOf(plain.getString("split_last", "EXCLUDE")!!) }
            .getOrDefault(SplitMode.EXCLUDE)
        set(v) = plain.edit().putString("split_last", v.name).apply()

    var excludedApps: Set<String>
        get() = plain.getStringSet("split_exclude", emptySet())!!.toSet()
        set(v) = plain.edit().putStringSet("split_exclude", v).apply()

    var onlyApps: Set<String>
        get() = plain.getStringSet("split_only", emptySet())!!.toSet()
        set(v) = plain.edit().putStringSet("split_only", v).apply()

    /**
     * The whole encrypted file is cleared, which removes token and config. In the plain file only
     * the device-related keys are removed and want_connected is set to false; proto, phone, server
     * and split settings survive.
     */
    fun logout() {
        secure.edit().clear().apply()
        plain.edit()
            .remove("device")
            .remove("config_device")
            .remove("proxy_device")
            .remove("wl_device")
            .remove("wl_ranked")
            .putBoolean("want_connected", false)
            .apply()
    }

    companion object {
        /**
         * The master key uses AES-256-GCM, preference names are encrypted with deterministic
         * AES-256-SIV so lookups by name still work, and values use AES-256-GCM.
         */
        private fun open(app: Context): SharedPreferences =
            EncryptedSharedPreferences.create(
                app, "secure",
                MasterKey.Builder(app).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
    }
}
