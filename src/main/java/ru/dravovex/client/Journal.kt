/*
 * Keeps a capped, timestamped log as a StateFlow and mirrors it to journal.log in the app's files
 * dir. Lines added before init stay only in memory, because save() has no file yet, and init
 * merges them after the saved ones.
 */
package ru.dravovex.client

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Журнал подключения: строки со временем, последние [MAX], хранятся в файле между запусками. */
object Journal {
    private const val MAX = 500
    private val _lines = MutableStateFlow<List<String>>(emptyList())
    val lines: StateFlow<List<String>> = _lines
    @Volatile private var file: File? = null

    @Synchronized
    fun init(ctx: Context) {
        if (file != null) return
        val f = File(ctx.filesDir, "journal.log")
        file = f
        val saved = runCatching { f.readLines() }.getOrDefault(emptyList())
        // Saved lines come first: 300 saved plus 250 early lines keep the newest 500.
        _lines.value = (saved + _lines.value).takeLast(MAX)
    }

    @Synchronized
    fun add(text: String) {
        val l = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date()) + "  " + text
        // Every add rewrites the whole file; write errors are ignored.
        _lines.value = (_lines.value + l).takeLast(MAX)
        save()
    }

    @Synchronized
    fun clear() {
        _lines.value = emptyList()
        save()
    }

    private fun save() {
        runCatching { file?.writeText(_lines.value.joinToString("") { it + "\n" }) }
    }
}
