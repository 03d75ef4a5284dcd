/*
 * Returns the X-Device header value: a random UUID made on the first call and kept in the "device"
 * preferences, followed by manufacturer and model, cut to printable ASCII.
 */
package ru.dravovex.client

import android.content.Context
import android.os.Build
import java.util.UUID

/** Заголовок X-Device: постоянный id этой установки и модель телефона. */
object DeviceId {
    @Synchronized
    fun header(ctx: Context): String {
        val p = ctx.getSharedPreferences("device", Context.MODE_PRIVATE)
        val id = p.getString("id", null)
            ?: UUID.randomUUID().toString().also { p.edit().putString("id", it).apply() }
        // В заголовке HTTP допустим только ASCII.
        return "$id; ${Build.MANUFACTURER} ${Build.MODEL}".filter { it in ' '..'~' }
    }
}
