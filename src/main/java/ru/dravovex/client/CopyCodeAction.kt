/*
 * Copies the string c to the system clipboard as plain text labelled "Код"; each call replaces the
 * current primary clip.
 */
package ru.dravovex.client

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

internal class CopyCodeAction(private val ctx: Context, private val c: String) : () -> Unit {
    override fun invoke() {
        val cm = ctx.getSystemService(ClipboardManager::class.java)
        cm.setPrimaryClip(ClipData.newPlainText("Код", c))
    }
}
