/*
 * Fills a lazy list with one monospaced row per log line, taken from a Compose State. Each row is
 * coloured warn or muted depending on what the line contains.
 */
package ru.dravovex.client

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class LogLinesBuilder(private val lines: State<List<String>>) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        // Reads the State once, so every item in this pass comes from the same list.
        val current = lines.value
        lazyColumn.items(current) { line ->
            // Error and timeout lines are highlighted
            val isWarning = line.contains("Ошибка") || line.contains("Нет ответа")
            // A plain substring test: either phrase anywhere in the line turns it warn-coloured.
            MonoText(line, Modifier.padding(vertical = 3.dp), if (isWarning) warn else muted, 11.5.sp)
        }
    }

}
